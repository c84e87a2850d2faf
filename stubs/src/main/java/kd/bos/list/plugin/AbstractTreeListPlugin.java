// Stand-in for the platform's tree list plug-in base: the tree list view, its model and tree events.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.mvc.list.TreeListView;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {

    protected TreeListView treeListView;

    public void setTreeListView(TreeListView treeListView) {
        this.treeListView = treeListView;
    }

    public TreeListView getTreeListView() {
        return treeListView;
    }

    public TreeListModel getTreeModel() {
        return treeListView.getTreeModel();
    }

    public ControlFilters getControlFilters() {
        return ((ListView) getView()).getControlFilters();
    }

    public void createTreeListView(CreateTreeListViewEvent e) {
    }

    public void initTreeToolbar(EventObject e) {
    }

    public void treeNodeClick(TreeNodeEvent e) {
    }
}

// Stand-in for the platform's tree part of a tree list page: its tree model and tree view.
package kd.bos.mvc.list;

import kd.bos.form.control.TreeView;

public class TreeListView {

    private ListView listView;
    private TreeListModel treeModel;

    void init(ListView listView, TreeListModel treeModel) {
        this.listView = listView;
        this.treeModel = treeModel;
    }

    public TreeListModel getTreeModel() {
        return treeModel;
    }

    public TreeView getTreeView() {
        return listView.getControl("treeview");
    }

    public void refreshTreeView() {
        treeModel.refreshNode(TreeListModel.ROOT_ID);
    }

    public void refreshTreeNode(String nodeId, boolean isRefreshBillList) {
        refreshTreeView();
        if (isRefreshBillList) {
            listView.getBillList().refresh();
        }
    }
}

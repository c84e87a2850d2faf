// Stand-in for the platform's event that lets a tree list plug-in give its own tree list view.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.mvc.list.TreeListView;

public class CreateTreeListViewEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private TreeListView view;

    public CreateTreeListViewEvent(Object source) {
        super(source);
    }

    public TreeListView getView() {
        return view;
    }

    public void setView(TreeListView view) {
        this.view = view;
    }
}

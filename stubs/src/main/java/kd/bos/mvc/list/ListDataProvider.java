// Stand-in for the platform's list data provider: the filters of the list query.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListDataProvider {

    private ListView listView;

    void setListView(ListView listView) {
        this.listView = listView;
    }

    /** A new list of the list's own filters each time. */
    public List<QFilter> getQFilters() {
        return new ArrayList<>(listView.baseFilters());
    }
}

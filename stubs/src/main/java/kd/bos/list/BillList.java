// Stand-in for the platform's bill list control: the listed rows, the selection, the filters and options.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {

    private final ListSelectedRowCollection selection = new ListSelectedRowCollection();
    private final ListUserOption listUserOption = new ListUserOption();
    private List<DynamicObject> rows = new ArrayList<>();
    private FilterParameter queryFilterParameter;
    private boolean showDisabledData = true;

    public void refresh() {
        rows = ((ListView) view).queryRows();
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selection;
    }

    public void clearSelection() {
        selection.clear();
    }

    public void clearEntryState() {
    }

    public boolean isShowDisabledData() {
        return showDisabledData;
    }

    public void setShowDisabledData(boolean showDisabledData) {
        this.showDisabledData = showDisabledData;
    }

    public FilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    public void setQueryFilterParameter(FilterParameter queryFilterParameter) {
        this.queryFilterParameter = queryFilterParameter;
    }

    public ListUserOption getListUserOption() {
        return listUserOption;
    }
}

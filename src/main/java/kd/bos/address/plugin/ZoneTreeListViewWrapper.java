/*
 * Tree view whose node refresh adds the list's zone type control filter to the tree model before
 * redrawing.
 */
package kd.bos.address.plugin;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.query.QFilter;

/**
 * 根据区域类型过滤左树节点
 */
public class ZoneTreeListViewWrapper extends TreeListView {
    @Override
    public void refreshTreeNode(String nodeId, boolean isRefreshBillList) {
        // Without control filters the default refresh runs; otherwise refreshTreeView redraws the
        // tree, and nodeId and isRefreshBillList are not passed on.
        ControlFilters controlFilters = ((ListView) getTreeView().getView()).getControlFilters();
        if (controlFilters == null) {
            super.refreshTreeNode(nodeId, isRefreshBillList);
        } else {
            ControlFilter controlFilter = controlFilters.getFilters().get("zonetype.id");
            if (controlFilter != null) {
                String value = controlFilter.getValue().get(0).toString();
                if (StringUtils.isNotEmpty(value)) {
                    QFilter qFilter = new QFilter("zonetype.id", "=", Long.valueOf(value));
                    getTreeModel().getTreeFilter().add(qFilter);
                }
            }
            refreshTreeView();
        }
    }
}

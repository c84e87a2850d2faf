/*
 * Drives a zone list with a left tree: the current tree node and the two check boxes iscontainnow
 * and iscontainlower decide which rows the bill list shows. setFilter, run when the list queries,
 * and doRefreshList, run when a box changes, build the same QFilter from the node and its child
 * ids. The tree view is the ZoneTreeListViewWrapper installed in createTreeListView, which narrows
 * nodes by zone type. A search or the refresh operation adds a zonetype filter to the tree model,
 * and resetTree then returns to the root with both boxes ticked.
 */
package kd.bos.address.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.IQuery;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.list.query.QueryFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.utils.DbTypeConverter;

public class ZoneTreeListPlugin extends AbstractTreeListPlugin implements ItemClickListener {

    // 查找树节点时的最大层级
    private final static int MAX_LEVEL = 20;

    /**
     * Key of the optional show-disabled check box read in doContainsChangedAction.
     */
    private final static String IS_SHOW_DISABLED = "isshowdisabled";

    /**
     * Kept as a field so the filter methods reach the tree model of the same view instance that
     * createTreeListView hands to the list.
     */
    private final ZoneTreeListViewWrapper wrapper = new ZoneTreeListViewWrapper();

    @Override
    public void initialize() {
        super.initialize();
        TreeView tv = this.getControl("treeview");
        tv.getView().setVisible(Boolean.TRUE, "iscontainlower");
    }

    /**
     * A search with a zone type condition adds it to the tree filter. A missing or empty filter
     * list is first replaced by a new one installed in the tree model; a non-empty list is
     * appended to. The tree is then rebuilt from the root.
     */
    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerAfterSearchClick(args);
        List<QFilter> treeFilter = this.getTreeModel().getTreeFilter();
        QFilter zoneTypeFilter = args.getQFilter("zonetype.id");
        if (treeFilter == null || treeFilter.size() <= 0) {
            treeFilter = new ArrayList<>();
            this.getTreeModel().setTreeFilter(treeFilter);
        }
        if (zoneTypeFilter != null) {
            treeFilter.add(zoneTypeFilter);
        }
        resetTree();
    }

    /**
     * Selects, refreshes, redraws and focuses the root and ticks both contains boxes, so after a
     * new tree filter the list starts from the whole tree.
     */
    private void resetTree() {
        TreeNode root = this.getTreeModel().getRoot();
        TreeView treeView = wrapper.getTreeView();
        this.getTreeModel().setCurrentNodeId(root.getId());
        this.getTreeModel().refreshNode(root.getId());
        treeView.updateNode(root);
        recoverNowAndChildrenInitState();
        treeView.focusNode(root);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // An empty change set is ignored.
        if (e.getChangeSet().length < 1) {
            return;
        }
        String changingName = e.getProperty().getName();

        if (Arrays.asList("iscontainnow", "iscontainlower").contains(changingName)) {
            doRefreshList();
        }
    }

    /**
     * Each guard returns without touching the list: no tree model yet, no current node or root, no
     * group property, or the node not found within MAX_LEVEL levels below the root.
     */
    private void doRefreshList() {
        if (this.wrapper.getTreeModel() == null) {
            return;
        }
        Object nodeId = this.wrapper.getTreeModel().getCurrentNodeId();
        TreeNode rootNode = this.wrapper.getTreeModel().getRoot();
        if (nodeId == null || rootNode == null) {
            return;
        }
        GroupProp groupProp = this.wrapper.getTreeModel().getGroupProp();
        if (groupProp == null) {
            return;
        }
        TreeNode currentNode = rootNode.getTreeNode(nodeId.toString(), MAX_LEVEL);
        if (currentNode == null) {
            return;
        }
        BillList billList = this.getControl("billlistap");
        handleContainsNode(currentNode, groupProp, billList);

    }

    /**
     * A node with a long number gets the same filter as in setFilter; a node without one gives a
     * null filter, and the list reloads with no node restriction.
     */
    private void handleContainsNode(TreeNode currentNode, GroupProp groupProp, BillList billList) {
        String groupName = groupProp.getName();
        QFilter qFilter = null;
        if (StringUtils.isNotBlank(currentNode.getLongNumber())) {
            List<Long> childrenIds = getChildrenIds(currentNode, groupProp);
            int dbType = groupProp.getDbType();
            // The string node id is converted to the group field's database type before the
            // comparison.
            qFilter = new QFilter(groupName, "=", DbTypeConverter.safeConvert(dbType, currentNode.getId()));
            Map<String, Boolean> containsMap = getContainsMap();
            qFilter = getContainsFilter(containsMap, qFilter, childrenIds, Long.valueOf(currentNode.getId()));
        }
        doContainsChangedAction(qFilter, billList);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        TreeNode root = this.getTreeModel().getRoot();
        // Clicking the root ticks both boxes again.
        if (e.getNodeId().equals(root.getId())) {
            this.recoverNowAndChildrenInitState();
        }
    }

    private void recoverNowAndChildrenInitState() {
        TreeView tv = this.getControl("treeview");
        tv.getModel().setValue("iscontainlower", Boolean.TRUE);
        tv.getModel().setValue("iscontainnow", Boolean.TRUE);
    }

    /**
     * Adds the node filter from getContainsFilter as a custom query filter; the guards match
     * doRefreshList, and a node without a long number adds nothing.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Object nodeId = this.wrapper.getTreeModel().getCurrentNodeId();
        TreeNode rootNode = this.wrapper.getTreeModel().getRoot();
        if (nodeId == null || rootNode == null) {
            return;
        }
        GroupProp groupProp = this.wrapper.getTreeModel().getGroupProp();
        if (groupProp == null) {
            return;
        }
        TreeNode currentNode = rootNode.getTreeNode(nodeId.toString(), MAX_LEVEL);
        if (currentNode == null) {
            return;
        }
        String groupName = groupProp.getName();
        QFilter qFilter = null;
        if (StringUtils.isNotBlank(currentNode.getLongNumber())) {
            List<Long> childrenIds = getChildrenIds(currentNode, groupProp);
            int dbType = groupProp.getDbType();
            qFilter = new QFilter(groupName, "=", DbTypeConverter.safeConvert(dbType, currentNode.getId()));
            Map<String, Boolean> containsMap = getContainsMap();
            qFilter = getContainsFilter(containsMap, qFilter, childrenIds, Long.valueOf(currentNode.getId()));
        }
        if (qFilter != null) {
            e.addCustomQFilter(qFilter);
        }

    }

    /**
     * The or/and results are not reassigned; the same qFilter object is returned, and it must be
     * non-null. Example: node 5 with children 6 and 7 and both boxes ticked gives group = 5 OR id
     * in (6,7) OR id = 5; with iscontainnow unticked the last part becomes AND id != 5. With no
     * children the child step is skipped.
     */
    private QFilter getContainsFilter(Map<String, Boolean> containsMap, QFilter qFilter, List<Long> childrenIds,
            Long currentId) {
        if (childrenIds != null && childrenIds.size() > 0) {
            if (containsMap.get("iscontainlower")) {
                qFilter.or(new QFilter("id", "in", childrenIds));
            } else {
                qFilter.and(new QFilter("id", "not in", childrenIds));
            }
        }
        if (containsMap.get("iscontainnow")) {
            qFilter.or(new QFilter("id", "=", currentId));
        } else {
            qFilter.and(new QFilter("id", "!=", currentId));
        }
        return qFilter;
    }

    /**
     * Fetches the child ids by the node's long number and converts each to Long; a non-numeric id
     * throws NumberFormatException.
     */
    private List<Long> getChildrenIds(TreeNode currentNode, GroupProp groupProp) {
        String longNumber = currentNode.getLongNumber();
        IQuery query = QueryFactory.createQuery();
        List<String> idArrays = query.getChildsId(groupProp, longNumber);
        return idArrays.stream().map(Long::valueOf).collect(Collectors.toList());
    }

    /**
     * Replaces the list's query filter with the node filter, or with none when it is null, and
     * copies the show-disabled box if that control exists. In lookup mode the selection is kept;
     * otherwise entry state and selection are cleared before the refresh.
     */
    private void doContainsChangedAction(QFilter qFilter, BillList billList) {
        List<QFilter> filters = new ArrayList<>();
        if (qFilter != null) {
            filters.add(qFilter);
        }
        FieldEdit showDisabledDataEdit = this.getControl(IS_SHOW_DISABLED);
        boolean showDisabledData = false;
        if (showDisabledDataEdit != null) {
            showDisabledData = (Boolean) showDisabledDataEdit.getModel().getValue(IS_SHOW_DISABLED);
        }
        billList.setShowDisabledData(showDisabledData);
        billList.setQueryFilterParameter(new FilterParameter(filters, (String) null));
        boolean isF7 = false;
        if (this.getView().getFormShowParameter() instanceof ListShowParameter) {
            isF7 = ((ListShowParameter) this.getView().getFormShowParameter()).isLookUp();
        }
        if (!isF7) {
            billList.clearEntryState();
            billList.clearSelection();
        }
        billList.refresh();
    }

    private Map<String, Boolean> getContainsMap() {
        TreeView tv = this.getControl("treeview");
        Boolean isContainsChildren = (Boolean) tv.getView().getModel().getValue("iscontainlower");
        Boolean isContainsCurrent = (Boolean) tv.getView().getModel().getValue("iscontainnow");
        Map<String, Boolean> map = new HashMap<>();
        map.put("iscontainnow", isContainsCurrent);
        map.put("iscontainlower", isContainsChildren);
        return map;
    }

    /**
     * Adds an equality filter on zonetype.id, taken from the first value of the matching control
     * filter, to the tree filter; it does nothing with no control filters, no such entry or an
     * empty value.
     */
    private void setTreeFilter() {
        Map<String, ControlFilter> controlFilterMap =
                Optional.ofNullable(this.getControlFilters()).map(ControlFilters::getFilters).orElse(null);
        if (controlFilterMap != null) {
            ControlFilter controlFilter = controlFilterMap.get("zonetype.id");
            if (controlFilter != null) {
                String value = controlFilter.getValue().get(0).toString();
                if (StringUtils.isNotEmpty(value)) {
                    QFilter qFilter = new QFilter("zonetype.id", "=", Long.valueOf(value));
                    treeListView.getTreeModel().getTreeFilter().add(qFilter);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Any operation whose source is a Donothing opens the cts_zonetype_config list in a new
        // main tab.
        if (source instanceof Donothing) {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId("cts_zonetype_config");
            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.MainNewTabPage);
            listShowParameter.setOpenStyle(openStyle);
            this.getView().showForm(listShowParameter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // After refresh, the zone type filter is applied to the tree again before it is rebuilt
        // from the root.
        if ("refresh".equals(operateKey)) {
            this.setTreeFilter();
            this.resetTree();
        }
    }

    @Override
    public void createTreeListView(CreateTreeListViewEvent e) {
        super.createTreeListView(e);
        // Installs the wrapper so node refreshes apply the zone type filter.
        e.setView(this.wrapper);
    }
}

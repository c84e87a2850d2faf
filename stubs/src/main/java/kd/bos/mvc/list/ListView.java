// Stand-in for the platform's list page: the rows of an entity through its list plug-ins, with selection,
// list operations, hyperlinks, a group tree and export.
package kd.bos.mvc.list;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class ListView extends FormView {

    private final MainEntityType entityType;
    private final ControlFilters controlFilters = new ControlFilters();
    private ListDataProvider provider = new ListDataProvider();
    private TreeListView treeListView;
    private final List<QFilter> openTreeFilter = new ArrayList<>();
    /** The file the next export writes. */
    public String exportFile;
    /** The JSON file of rows the next import reads, and its options (importtype "new", "override", ...). */
    public String importFile;
    public final Map<String, Object> importOption = new HashMap<>();

    protected ListView(ListShowParameter parameter, FormView parent) {
        super(parameter, parent);
        entityType = EntityMetadataCache.getDataEntityType(parameter.getBillFormId());
    }

    /** Opens the list of the parameter's entity (its billFormId) with the entity's "listPlugins". */
    public static ListView open(ListShowParameter parameter, FormView parent) {
        if (parameter.getFormId() == null) {
            parameter.setFormId(parameter.getBillFormId());
        }
        ListView view = new ListView(parameter, parent);
        view.start("listPlugins");
        return view;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public String getBillFormId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    public void refresh() {
        getBillList().refresh();
    }

    @Override
    protected Control createControl(String key) {
        return "billlistap".equals(key) ? new BillList() : "treeview".equals(key) ? new TreeView() : super.createControl(key);
    }

    public BillList getBillList() {
        return getControl("billlistap");
    }

    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    public TreeListView getTreeListView() {
        return treeListView;
    }

    private void fireList(Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    private void fireTree(Consumer<AbstractTreeListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractTreeListPlugin) {
                event.accept((AbstractTreeListPlugin) p);
            }
        });
    }

    @Override
    protected void beforeOpen() {
        String groupField = getMeta().getString("treeGroupField");
        if (groupField == null) {
            return;
        }
        CreateTreeListViewEvent event = new CreateTreeListViewEvent(this);
        fireTree(p -> p.createTreeListView(event));
        treeListView = event.getView() != null ? event.getView() : new TreeListView();
        treeListView.init(this, new TreeListModel((GroupProp) entityType.getProperty(groupField)));
        fireTree(p -> p.setTreeListView(treeListView));
    }

    /** The list page's own switches: include the node, include lower nodes, show disabled rows. */
    @Override
    protected MainEntityType modelType() {
        MainEntityType type = new MainEntityType("list_" + entityType.getName());
        for (String key : new String[]{"iscontainnow", "iscontainlower", "isshowdisabled"}) {
            BooleanProp property = new BooleanProp();
            property.setName(key);
            property.setDefaultValue(!"isshowdisabled".equals(key));
            type.registerProperty(property);
        }
        return type;
    }

    @Override
    protected void loadData() {
        getModel().createNewData();
        if (treeListView != null) {
            // A tree list shows disabled rows as its switch says, from the first load.
            getBillList().setShowDisabledData(getModel().getDataEntity().getBoolean("isshowdisabled"));
        }
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        fireList(p -> p.beforeCreateListDataProvider(args));
        if (args.getListDataProvider() != null) {
            provider = args.getListDataProvider();
        }
        provider.setListView(this);
        if (treeListView != null) {
            fireTree(p -> p.initTreeToolbar(new EventObject(this)));
            treeListView.refreshTreeView();
        }
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
        if (treeListView != null) {
            openTreeFilter.addAll(treeListView.getTreeModel().getTreeFilter());
        }
        getBillList().refresh();
    }

    /** The list's own filters: those it was opened with and those of the filter container search. */
    List<QFilter> baseFilters() {
        List<QFilter> filters = new ArrayList<>(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        filters.addAll(searchFilters().values());
        return filters;
    }

    private Map<String, QFilter> searchFilters() {
        Map<String, QFilter> filters = new HashMap<>();
        controlFilters.getFilters().forEach((field, filter) -> {
            if (!filter.getValue().isEmpty()) {
                filters.put(field, new QFilter(field, "in", filter.getValue()));
            }
        });
        return filters;
    }

    /** The rows the list shows: provider filters, plug-ins' filters, the tree node, the list's query parameter. */
    public List<DynamicObject> queryRows() {
        List<QFilter> filters = provider.getQFilters();
        SetFilterEvent event = new SetFilterEvent(this);
        fireList(p -> p.setFilter(event));
        filters.addAll(event.getCustomQFilters());
        BillList billList = getBillList();
        if (billList.getQueryFilterParameter() != null) {
            filters.addAll(billList.getQueryFilterParameter().getQFilters());
        } else if (treeListView != null) {
            String node = String.valueOf(treeListView.getTreeModel().getCurrentNodeId());
            if (!TreeListModel.ROOT_ID.equals(node)) {
                // A tree of the entity's own rows (by its parent) shows the node's row itself and those below it.
                boolean own = entityType.getName().equals(treeListView.getTreeModel().getGroupProp().getBaseEntityId());
                List<Object> groups = new ArrayList<>();
                groups.add(Long.valueOf(node));
                if (getModel().getDataEntity().getBoolean("iscontainlower")) {
                    String longNumber = treeListView.getTreeModel().getRoot().getTreeNode(node, 20).getLongNumber();
                    kd.bos.list.query.QueryFactory.createQuery().getChildsId(treeListView.getTreeModel().getGroupProp(), longNumber)
                            .forEach(id -> groups.add(Long.valueOf(id)));
                }
                filters.add(new QFilter(own ? "id" : treeListView.getTreeModel().getGroupProp().getName(), "in", groups));
            }
        }
        if (!billList.isShowDisabledData() && entityType.getProperty("enable") != null) {
            filters.add(new QFilter("enable", "=", "1"));
        }
        return Query.load(entityType.getName(), filters.toArray(new QFilter[0]), order());
    }

    /** Rows are listed by number where the entity has one. */
    private String order() {
        return entityType.getProperty("number") != null ? "number" : null;
    }

    /** A person selects rows of the list by their index. */
    public void select(int... rows) {
        BillList billList = getBillList();
        billList.clearSelection();
        for (int row : rows) {
            billList.getSelectedRows().add(selectedRow(billList.getRows().get(row)));
        }
    }

    private static ListSelectedRow selectedRow(DynamicObject object) {
        ListSelectedRow row = new ListSelectedRow(object.getPkValue());
        row.setNumber(object.containsProperty("number") ? object.getString("number") : null);
        row.setName(object.containsProperty("name") ? object.getString("name") : null);
        return row;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return new ListSelectedRowCollection(getBillList().getSelectedRows());
    }

    /** On a list opened to pick rows, btnok returns the selected rows to the opener and closes the list. */
    @Override
    public void click(String key) {
        if ("btnok".equals(key) && ((ListShowParameter) parameter).isLookUp()) {
            returnDataToParent(getSelectedRows());
            close();
        } else {
            super.click(key);
        }
    }

    /** A click on a toolbar item reaches the list plug-ins without registration. */
    @Override
    public void itemClick(String toolbar, String item) {
        // The platform delivers itemClick only to plug-ins that registered through
        // addItemClickListeners, usually in registerListener. This stub instead adds every list
        // plug-in as a listener of the toolbar before each click.
        for (IFormPlugin plugin : plugins) {
            if (!getControl(toolbar).getItemClickListeners().contains(plugin) && plugin instanceof AbstractListPlugin) {
                getControl(toolbar).addItemClickListener((AbstractListPlugin) plugin);
            }
        }
        super.itemClick(toolbar, item);
    }

    /** A person follows the hyperlink of a row: the plug-ins may take it, else the record opens. */
    public void hyperLink(int row) {
        DynamicObject object = getBillList().getRows().get(row);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(getBillList(), "number", selectedRow(object)));
        fireList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            BaseShowParameter parameter = new BaseShowParameter();
            parameter.setFormId(entityType.getName());
            parameter.setPkId(object.getPkValue());
            parameter.setStatus(OperationStatus.EDIT);
            showForm(parameter);
        }
    }

    /** A person clicks a node of the tree. */
    public void clickNode(String nodeId) {
        treeListView.getTreeModel().setCurrentNodeId(nodeId);
        getBillList().setQueryFilterParameter(null);
        fireTree(p -> p.treeNodeClick(new TreeNodeEvent(this, nodeId)));
        getBillList().refresh();
    }

    /** A person searches with the filter container: field value pairs. */
    public void search(Map<String, List<Object>> values) {
        controlFilters.getFilters().clear();
        values.forEach((field, value) -> {
            ControlFilter filter = new ControlFilter();
            filter.getValue().addAll(value);
            controlFilters.getFilters().put(field, filter);
        });
        if (treeListView != null) {
            // Each search starts from the tree filter the list opened with.
            treeListView.getTreeModel().getTreeFilter().retainAll(openTreeFilter);
        }
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(this, searchFilters());
        fireList(p -> p.filterContainerAfterSearchClick(args));
        if (treeListView != null) {
            treeListView.refreshTreeNode(String.valueOf(treeListView.getTreeModel().getCurrentNodeId()), false);
        }
        getBillList().refresh();
    }

    @Override
    protected OperationResult runOperation(String key, String type, JSONObject operation, ListSelectedRowCollection selected) {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        switch (type) {
            case "refresh":
            case "donothing":
                break;
            case "exportlist":
                export();
                break;
            case "importdata":
                try {
                    messages.addAll(kd.bos.standin.Importer.run(this, entityType.getName(), importFile, importOption));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                break;
            default:
                List<DynamicObject> objects = new ArrayList<>();
                for (ListSelectedRow row : selected) {
                    objects.add(Store.loadSingle(row.getPrimaryKeyValue(), entityType.getName()));
                }
                result = OperationServiceHelper.executeOperate(key, entityType.getName(), objects.toArray(new DynamicObject[0]),
                        OperateOption.create());
        }
        return result;
    }

    @Override
    protected void afterOperation(String type, OperationResult result) {
        if (!result.isSuccess() || !result.getAllErrorOrValidateInfo().isEmpty()) {
            showOperationResult(result);
        }
        getBillList().refresh();
    }

    /** Writes the rows of the list query as JSON to exportFile, through the export events of the plug-ins. */
    private void export() {
        // The export writes the rows as a JSON file here, unlike the platform's list export, which
        // produces an Excel workbook.
        StringJoiner fields = new StringJoiner(",");
        for (EntityType entity : entityType.getAllEntities().values()) {
            entity.getFields().keySet().forEach(fields::add);
        }
        BeforeQueryOfExportEvent before = new BeforeQueryOfExportEvent(this, fields.toString(), provider.getQFilters().toArray(new QFilter[0]));
        fireList(p -> p.beforeQueryOfExport(before));
        DynamicObject[] rows = Query.load(entityType.getName(), before.getFilters(), order()).toArray(new DynamicObject[0]);
        fireList(p -> p.afterQueryOfExport(new AfterQueryOfExportEvent(this, rows)));
        JSONArray json = new JSONArray();
        for (DynamicObject row : rows) {
            json.add(exported(row));
        }
        String file = exportFile != null ? exportFile : entityType.getName() + "-export.json";
        try {
            Files.write(Paths.get(file), JSON.toJSONString(json, true).getBytes(StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        fireList(p -> p.afterExportFile(new ExportFileEvent(this, file)));
        showSuccessNotification(rows.length + " row(s) exported to " + file);
    }

    /** A row as the export file holds it: basedata by name, an address as its fields, entries as row arrays. */
    private static JSONObject exported(DynamicObject object) {
        JSONObject json = new JSONObject(true);
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            Object value = object.get(property.getName());
            if (property instanceof EntryProp) {
                JSONArray rows = new JSONArray();
                object.getDynamicObjectCollection(property.getName()).forEach(row -> rows.add(exported(row)));
                value = rows;
            } else if (property instanceof kd.bos.entity.property.AddressProp && value != null) {
                value = exported((DynamicObject) value);
            } else if (value instanceof DynamicObject) {
                DynamicObject basedata = (DynamicObject) value;
                value = basedata.containsProperty("name") ? basedata.getString("name") : basedata.getPkValue();
            } else if (value instanceof LocaleString) {
                value = value.toString();
            }
            json.put(property.getName(), value);
        }
        return json;
    }
}

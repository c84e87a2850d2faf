// Stand-in for the platform's form view: opens a form from its metadata, runs its plug-ins' events and keeps
// what a person sees (values, hidden and locked controls, messages, message boxes, child pages).
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ExchangeRateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ExchangeRateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.listop.ExportList;
import kd.bos.form.operate.listop.ImportData;
import kd.bos.list.BillList;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseModel;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.MetaFiles;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class FormView implements IFormView {

    private static final AtomicInteger PAGES = new AtomicInteger();

    /** Control types of the metadata's "controls" list. */
    public static final Map<String, Supplier<Control>> CONTROL_TYPES = new HashMap<>();

    /** Operation types of the metadata's "operations" list and the operation object each gets. */
    public static final Map<String, Supplier<FormOperate>> OPERATION_TYPES = new HashMap<>();

    static {
        CONTROL_TYPES.put("button", Button::new);
        CONTROL_TYPES.put("label", Label::new);
        CONTROL_TYPES.put("html", Html::new);
        CONTROL_TYPES.put("container", Container::new);
        CONTROL_TYPES.put("tab", Tab::new);
        CONTROL_TYPES.put("entrygrid", EntryGrid::new);
        CONTROL_TYPES.put("f7selectedlist", F7SelectedList::new);
        OPERATION_TYPES.put("save", Save::new);
        OPERATION_TYPES.put("donothing", Donothing::new);
        OPERATION_TYPES.put("deleteentry", DeleteEntry::new);
        OPERATION_TYPES.put("statusconvert", StatusConvert::new);
        OPERATION_TYPES.put("exportlist", ExportList::new);
        OPERATION_TYPES.put("importdata", ImportData::new);
        CONTROL_TYPES.put("billlist", BillList::new);
        CONTROL_TYPES.put("treeview", TreeView::new);
        CONTROL_TYPES.put("filtergrid", kd.bos.form.control.FilterGrid::new);
    }

    protected final FormShowParameter parameter;
    protected final JSONObject meta;
    protected final FormView parent;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    protected BaseModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final Map<String, Map<Integer, Boolean>> rowEnabled = new LinkedHashMap<>();
    private final Map<String, Boolean> mustInput = new LinkedHashMap<>();
    private final Map<String, List<ComboItem>> comboItems = new LinkedHashMap<>();
    /** What the person is shown, in order: "tip: ...", "error: ...", "success: ...", "message: ...". */
    public final List<String> messages = new ArrayList<>();
    /** Message boxes waiting for an answer: {message, options, listener}. */
    public final List<Object[]> confirms = new ArrayList<>();
    /** Pages opened from this one and still open. */
    public final List<FormView> children = new ArrayList<>();
    /** Control metadata the plug-ins added in loadCustomControlMetas. */
    public final List<Map<String, Object>> customControls = new ArrayList<>();
    /** The selection a click on a basedata field opened, waiting for a pick: {field key, offered rows}. */
    private Object[] openSelection;
    /** What was sent to the person's screen through the client proxy and control metadata updates, in order. */
    public final List<String> clientCalls = new ArrayList<>();
    /** Decimal fields and entry columns the client is told to show with their tail zeros (sz false). */
    public final java.util.Set<String> tailZeros = new java.util.HashSet<>();
    private Object copyFrom;
    private Object returnData;
    private boolean closed;

    protected FormView(FormShowParameter parameter, FormView parent) {
        this.parameter = parameter;
        this.parent = parent;
        this.meta = MetaFiles.get(parameter.getFormId());
        if (meta == null) {
            throw new IllegalArgumentException("No form " + parameter.getFormId());
        }
        parameter.setPageId(parameter.getFormId() + "-" + PAGES.incrementAndGet());
    }

    /** Opens a form as the platform does: plug-ins' preOpenForm, initialize, registerListener, data, bind. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        FormView view = new FormView(parameter, parent);
        view.start("formPlugins");
        return view;
    }

    /** Opens a new record copied from a stored one (keys cleared); plug-ins get afterCopyData in init mode. */
    public static FormView copy(FormShowParameter parameter, Object pk, FormView parent) {
        FormView view = new FormView(parameter, parent);
        view.copyFrom = pk;
        view.start("formPlugins");
        return view;
    }

    protected void start(String pluginList) {
        JSONArray classes = meta.getJSONArray(pluginList);
        for (int i = 0; classes != null && i < classes.size(); i++) {
            try {
                IFormPlugin plugin = (IFormPlugin) Class.forName(classes.getString(i)).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        beforeOpen();
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        fire(p -> p.preOpenForm(preOpen));
        LoadCustomControlMetasArgs custom = new LoadCustomControlMetasArgs(parameter, customControls);
        fire(p -> p.loadCustomControlMetas(custom));
        // The page gets its parameters as the client sends them: lists become JSON arrays.
        parameter.getCustomParams().replaceAll((k, v) -> v instanceof Collection ? JSON.toJSON(v) : v);
        model = new BaseModel(this, modelType());
        fire(IFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
        loadData();
        if (parent != null) {
            parent.children.add(this);
        }
    }

    /** Runs after the plug-ins are made, before preOpenForm. */
    protected void beforeOpen() {
    }

    /** The form's entity type, or the one a plug-in gives in getEntityType. */
    protected MainEntityType modelType() {
        GetEntityTypeEventArgs args = new GetEntityTypeEventArgs(EntityMetadataCache.getDataEntityType(parameter.getFormId()));
        fire(p -> p.getEntityType(args));
        return args.getNewEntityType() != null ? args.getNewEntityType() : args.getOriginalEntityType();
    }

    protected void loadData() {
        DynamicObject loaded = parameter.getStatus() != OperationStatus.ADDNEW && parameter.getPkId() != null
                ? Store.loadSingle(parameter.getPkId(), model.getDataEntityType().getName()) : null;
        DynamicObject copied = copyFrom == null ? null : Store.loadSingle(copyFrom, model.getDataEntityType().getName());
        if (copied != null) {
            clearKeys(copied);
            model.beginInit();
            model.setDataEntity(copied);
            fire(p -> p.afterCopyData(new EventObject(model)));
            model.endInit();
        } else if (loaded != null) {
            model.setDataEntity(loaded);
            fire(p -> p.afterLoadData(new EventObject(model)));
        } else {
            model.createNewData();
            // A new record starts with the basedata values its opener names (e.g. the parent it is made under).
            parameter.getCustomParams().forEach((k, v) -> {
                if (model.getDataEntityType().getProperty(k) instanceof kd.bos.entity.property.BasedataProp
                        && model.getDataEntityType().getProperty(k).getName().equals(k)) {
                    model.getDataEntity().set(k, v);
                }
            });
            model.beginInit();
            fire(p -> p.afterCreateNewData(new EventObject(model)));
            model.endInit();
        }
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
        model.setDataChanged(false);
    }

    /** A copy is a new record: new keys, and saved as new, header and rows. */
    private static void clearKeys(DynamicObject object) {
        object.set("id", 0L);
        object.getDataEntityState().setFromDatabase(false);
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            if (object.get(property.getName()) instanceof DynamicObjectCollection) {
                object.getDynamicObjectCollection(property.getName()).forEach(FormView::clearKeys);
            }
        }
    }

    public void fire(Consumer<IFormPlugin> event) {
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    public JSONObject getMeta() {
        return meta;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return parameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public BaseModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    @Override
    public FormView getParentView() {
        return parent;
    }

    public boolean isClosed() {
        return closed;
    }

    public String entryOf(String key) {
        return model.entryOf(key);
    }

    /** The metadata of a control of the "controls" list, or null. */
    public JSONObject controlMeta(String key) {
        JSONArray list = meta.getJSONArray("controls");
        for (int i = 0; list != null && i < list.size(); i++) {
            if (key.equals(list.getJSONObject(i).getString("key"))) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        OnGetControlArgs args = new OnGetControlArgs(this, key);
        fire(p -> p.onGetControl(args));
        if (args.getControl() != null) {
            return (T) args.getControl();
        }
        Control control = controls.get(key);
        if (control == null) {
            control = createControl(key);
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    /** Makes controls (and those they hold) known by their keys. */
    @Override
    public void createControlIndex(List<Control> items) {
        for (Control control : items) {
            control.setView(this);
            controls.put(control.getKey(), control);
            if (control instanceof Container) {
                createControlIndex(((Container) control).getItems());
            }
        }
    }

    protected Control createControl(String key) {
        JSONObject controlMeta = controlMeta(key);
        if (controlMeta != null && CONTROL_TYPES.containsKey(controlMeta.getString("type"))) {
            return CONTROL_TYPES.get(controlMeta.getString("type")).get();
        }
        IDataEntityProperty property = model.getDataEntityType().getProperty(key);
        if (property instanceof EntryProp) {
            return new EntryGrid();
        }
        property = model.getProperty(key);
        if (property instanceof MulBasedataProp) {
            return new MulBasedataEdit();
        }
        if (property instanceof DynamicComplexProperty) {
            return new BasedataEdit();
        }
        if (property instanceof ComboProp) {
            return new ComboEdit();
        }
        if (property instanceof TextProp) {
            return new TextEdit();
        }
        if (property instanceof ExchangeRateProp) {
            return new ExchangeRateEdit();
        }
        return property != null ? new FieldEdit() : new Control();
    }

    @Override
    public Control getRootControl() {
        FormRoot root = new FormRoot();
        root.setKey(getEntityId());
        root.setView(this);
        return root;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> serviceClass) {
        IClientViewProxy proxy = (key, method, args) -> {
            clientCalls.add(key + "." + method + Arrays.toString(args));
            if ("setColEditorProp".equals(method) && "sz".equals(args[1]) && Boolean.FALSE.equals(args[2])) {
                tailZeros.add((String) args[0]);
            }
        };
        return serviceClass == IClientViewProxy.class ? (T) proxy : null;
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> config) {
        clientCalls.add(key + ".metadata" + config);
        if (config.get("item") instanceof Map && Boolean.FALSE.equals(((Map<?, ?>) config.get("item")).get("sz"))) {
            tailZeros.add(key);
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            rowEnabled.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(row, enable);
        }
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    /** Whether a person may change the control (in that row, for an entry field). */
    public boolean isEnabled(String key, int row) {
        Map<Integer, Boolean> rows = rowEnabled.get(key);
        if (rows != null && rows.containsKey(row)) {
            return rows.get(row);
        }
        return enabled.getOrDefault(key, true);
    }

    public void setMustInput(String key, boolean must) {
        mustInput.put(key, must);
    }

    public boolean isMustInput(String key) {
        return mustInput.getOrDefault(key, false);
    }

    public void setComboItems(String key, List<ComboItem> items) {
        comboItems.put(key, items);
    }

    /** The items a plug-in gave the combo, else those of its metadata. */
    public List<ComboItem> getComboItems(String key) {
        List<ComboItem> items = comboItems.get(key);
        IDataEntityProperty property = model.getProperty(key);
        if (items == null && property instanceof ComboProp && !((ComboProp) property).getComboItems().isEmpty()) {
            items = new ArrayList<>();
            for (kd.bos.entity.ValueMapItem item : ((ComboProp) property).getComboItems()) {
                items.add(new ComboItem(item.getName(), item.getValue()));
            }
        }
        return items;
    }

    public Map<String, Boolean> getVisibility() {
        return visible;
    }

    public Map<String, Boolean> getEnabled() {
        return enabled;
    }

    /**
     * These three updateView overloads have empty bodies in this stub, which keeps no client copy
     * of the page; on the platform they send the model's current values to the client.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    /** The stand-in's client reads the page itself; there is no client copy of control metadata to update. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // A page opened in a container takes the place of the page shown there.
        String target = parameter.getOpenStyle().getTargetKey();
        if (parameter.getOpenStyle().getShowType() == ShowType.InContainer && target != null) {
            children.removeIf(c -> target.equals(c.parameter.getOpenStyle().getTargetKey()));
        }
        if (parameter instanceof ListShowParameter) {
            ListView.open((ListShowParameter) parameter, this);
        } else {
            open(parameter, this);
        }
    }

    /** What the page returned to its opener. */
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
    }

    /** Closes the page; the opener's close callback gets the returned data. */
    @Override
    public void close() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(before));
        if (closed) {
            return;
        }
        closed = true;
        for (FormView child : new ArrayList<>(children)) {
            child.close();
        }
        if (parent != null) {
            parent.children.remove(this);
            CloseCallBack callBack = parameter.getCloseCallBack();
            if (callBack != null && callBack.getPlugin() instanceof IFormPlugin) {
                ((IFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(parent, callBack.getActionId(), returnData));
            }
        }
    }

    @Override
    public void showMessage(String message) {
        messages.add("message: " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        messages.add("message: " + message + (detail == null || detail.isEmpty() ? "" : " (" + detail + ")"));
    }

    @Override
    public void showTipNotification(String message) {
        messages.add("tip: " + message);
    }

    /**
     * The delay is ignored here, unlike the platform, where it sets how long the tip stays on
     * screen.
     */
    @Override
    public void showTipNotification(String message, Integer delay) {
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add("success: " + message);
    }

    /**
     * The delay is ignored here, unlike the platform, where it sets how long the notice stays on
     * screen.
     */
    @Override
    public void showSuccessNotification(String message, Integer delay) {
        showSuccessNotification(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(new Object[]{message, options, listener});
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, options, null);
    }

    /** A person answers the oldest waiting message box. */
    public void answer(MessageBoxResult result) {
        Object[] box = confirms.remove(0);
        ConfirmCallBackListener listener = (ConfirmCallBackListener) box[2];
        if (listener != null && listener.getPlugin() instanceof IFormPlugin) {
            ((IFormPlugin) listener.getPlugin()).confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
        }
    }

    @Override
    public void showOperationResult(OperationResult result) {
        messages.add((OperationResults.failed(result) ? "error: " : "success: ") + OperationResults.describe(result));
    }

    @Override
    public void showFieldTip(FieldTip fieldTip) {
        messages.add("field tip: " + fieldTip.getFieldKey() + (fieldTip.isSuccess() ? " passed" : " failed"));
    }

    public ListSelectedRowCollection getSelectedRows() {
        return new ListSelectedRowCollection();
    }

    /** The metadata of an operation of this form, or null. */
    public JSONObject operationMeta(String key) {
        JSONArray list = meta.getJSONArray("operations");
        for (int i = 0; list != null && i < list.size(); i++) {
            if (key.equals(list.getJSONObject(i).getString("key"))) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /** Runs an operation as a person's click does: beforeDoOperation, the work, afterDoOperation, the result shown. */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        JSONObject operation = operationMeta(operateKey);
        String type = operation == null ? "donothing" : operation.getString("type");
        FormOperate operate = OPERATION_TYPES.getOrDefault(type, FormOperate::new).get();
        operate.setOperateKey(operateKey);
        operate.setView(this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, getSelectedRows());
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return new OperationResult();
        }
        OperationResult result = runOperation(operateKey, type, operation, before.getListSelectedData());
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result)));
        afterOperation(type, result);
        return result;
    }

    protected OperationResult runOperation(String key, String type, JSONObject operation, ListSelectedRowCollection selected) {
        return OperationResults.run(this, key, type, operation);
    }

    protected void afterOperation(String type, OperationResult result) {
        if (!result.isSuccess()) {
            showOperationResult(result);
        } else if ("save".equals(type)) {
            showSuccessNotification(ResManager.loadKDString("保存成功", "FormView_0", "bos-form"));
        }
    }

    /** A click on a button or field: beforeClick and click of its listeners, then the operation it names. */
    public void click(String key) {
        Control control = getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(control);
        for (ClickListener listener : new ArrayList<>(control.getClickListeners())) {
            listener.beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        for (ClickListener listener : new ArrayList<>(control.getClickListeners())) {
            listener.click(new EventObject(control));
        }
        JSONObject controlMeta = controlMeta(key);
        if (controlMeta != null && controlMeta.getString("operation") != null && !closed) {
            if ("close".equals(controlMeta.getString("operation"))) {
                close();
            } else {
                invokeOperation(controlMeta.getString("operation"));
            }
        }
    }

    /** A toolbar item: beforeItemClick and itemClick of the toolbar's listeners, then the item's operation. */
    public void itemClick(String toolbar, String item) {
        Control control = getControl(toolbar);
        JSONObject itemMeta = controlMeta(item);
        String operation = itemMeta == null ? null : itemMeta.getString("operation");
        BeforeItemClickEvent before = new BeforeItemClickEvent(control, item, operation);
        for (ItemClickListener listener : new ArrayList<>(control.getItemClickListeners())) {
            listener.beforeItemClick(before);
        }
        for (ItemClickListener listener : new ArrayList<>(control.getItemClickListeners())) {
            listener.itemClick(new ItemClickEvent(control, item, operation));
        }
        if (operation != null) {
            invokeOperation(operation);
        }
    }

    public void cellClick(String entryKey, String fieldKey, int row) {
        EntryGrid grid = getControl(entryKey);
        model.setEntryCurrentRowIndex(entryKey, row);
        for (kd.bos.form.control.events.CellClickListener listener : new ArrayList<>(grid.getCellClickListeners())) {
            listener.cellClick(new CellClickEvent(grid, fieldKey, row));
        }
    }

    public void selectTab(String tabKey, String pageKey) {
        Tab tab = getControl(tabKey);
        tab.activeTab(pageKey);
        tab.getTabSelectListeners().forEach(l -> l.tabSelected(new TabSelectEvent(tab, pageKey)));
    }

    /** The filters of a basedata selection after the field's listeners, or null when one cancels it. */
    public List<QFilter> f7Filters(String key, int row, String sourceMethod) {
        BasedataEdit edit = getControl(key);
        ListShowParameter listParameter = new ListShowParameter();
        listParameter.setBillFormId(baseEntityId(key));
        listParameter.setLookUp(true);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, model.getProperty(key), row, sourceMethod, listParameter);
        for (BeforeF7SelectListener listener : new ArrayList<>(edit.getF7Listeners())) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(event.getCustomQFilters());
        filters.addAll(listParameter.getListFilterParameter().getQFilters());
        return filters;
    }

    /** The entity a basedata or multi-basedata field refers to. */
    private String baseEntityId(String key) {
        IDataEntityProperty property = model.getProperty(key);
        return property instanceof MulBasedataProp ? ((MulBasedataProp) property).getBaseEntityId()
                : ((DynamicComplexProperty) property).getBaseEntityId();
    }

    /** The rows a selection opened by a click on the field offers, or null when it was refused. */
    public List<DynamicObject> openF7(String key, int row) {
        if (entryOf(key) != null) {
            model.setEntryCurrentRowIndex(entryOf(key), row);
        }
        List<QFilter> filters = f7Filters(key, row, "click");
        if (filters == null) {
            return null;
        }
        String entity = baseEntityId(key);
        return Query.load(entity, filters.toArray(new QFilter[0]), null);
    }

    /** A click on the field opens its selection; it stays open for the person's pick. */
    public void openSelection(String key, int row) {
        List<DynamicObject> offered = openF7(key, row);
        openSelection = offered == null ? null : new Object[]{key, offered};
    }

    public Object[] getOpenSelection() {
        return openSelection;
    }

    /** A person picks a row (by number or key) from the open selection of the field, or from one a click opens. */
    @SuppressWarnings("unchecked")
    public void pick(String key, int row, String numberOrId) {
        List<DynamicObject> offered = openSelection != null && key.equals(openSelection[0])
                ? (List<DynamicObject>) openSelection[1] : openF7(key, row);
        openSelection = null;
        if (offered == null) {
            return;
        }
        for (DynamicObject candidate : offered) {
            if (numberOrId.equals(String.valueOf(candidate.getPkValue()))
                    || (candidate.containsProperty("number") && numberOrId.equals(candidate.getString("number")))) {
                model.setEntryCurrentRowIndex(entryOf(key), row);
                model.setValue(key, model.getProperty(key) instanceof MulBasedataProp ? picked(key, row, candidate) : candidate, row);
                return;
            }
        }
        messages.add("error: " + numberOrId + " is not offered for " + key);
    }

    /** A multi-basedata field's keys with the picked row's added. */
    private List<Object> picked(String key, int row, DynamicObject candidate) {
        List<Object> keys = new ArrayList<>();
        ((DynamicObjectCollection) model.getValue(key, row)).forEach(item -> keys.add(item.get("fbasedataid_id")));
        if (!keys.contains(candidate.getPkValue())) {
            keys.add(candidate.getPkValue());
        }
        return keys;
    }

    /** The row that a value set by number finds, through the field's selection listeners. */
    public DynamicObject findByNumber(String key, int row, String number) {
        List<QFilter> filters = f7Filters(key, row, "setItemByNumber");
        if (filters == null || number == null) {
            return null;
        }
        filters.add(new QFilter("number", "=", number));
        List<DynamicObject> found = Query.load(baseEntityId(key), filters.toArray(new QFilter[0]), null);
        return found.isEmpty() ? null : found.get(0);
    }

    public ShowType getShowType() {
        return parameter.getOpenStyle().getShowType();
    }
}

/*
 * Backs the edit form of a zone record: it keeps a filter grid's condition as serialized JSON in a
 * text field, limits the parent picker to the chosen zone type, and fills a default zone type and
 * validity times. On save, beforeDoOperation serializes the grid into conditionjson, and on bind,
 * afterBindData rebuilds the grid and reloads that JSON, so the two form a round trip. A new
 * record first takes its zone type from a preset parent inside init mode, then its times. Any
 * later change of zone type clears the parent.
 */
package kd.bos.address.plugin;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.address.service.ZoneService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.mvc.base.BaseModel;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserService;

public class ZoneFormPlugin extends AbstractFormPlugin implements ClickListener {
    /**
     * Fixed end of validity for a zone without a parent; it becomes midnight of this day in the
     * server's default time zone.
     */
    private final static LocalDate END_DATE = LocalDate.of(2099, 12, 31);
    /**
     * Field key of the text field that stores the serialized filter; getConditionMap also uses it
     * as a map key.
     */
    private final static String CONDITION_JSON = "conditionjson";
    private final static String CONDITION_DESCRIPTION = "filterdescription";

    @Override
    public void initialize() {
        super.initialize();
        TextEdit json = this.getControl(CONDITION_JSON);
        TextProp property = (TextProp) json.getProperty();
        // The serialized condition can be much longer than a default text field allows, so the
        // limit is raised to match the maxlength that afterCreateNewData sends to the client.
        property.setMaxLenth(100000);
        this.addClickListeners("parent");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
        BasedataEdit parentF7 = this.getControl("parent");
        // Before the parent picker opens, a zone type must be chosen; without one the selection is
        // cancelled with a tip, otherwise only zones of the same type are offered.
        parentF7.addBeforeF7SelectListener(evt -> {
            Object zoneTypeObj = getModel().getValue("zonetype");
            if (zoneTypeObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择区域类型。", "ZoneFormPlugin_0",
                        "bos-address-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObject zoneType = (DynamicObject) zoneTypeObj;
            List<QFilter> customQFilters = evt.getCustomQFilters();
            // If the event gives no filter list, nothing is added and the picker is not narrowed.
            if (customQFilters != null) {
                customQFilters.add(new QFilter("zonetype", "=", zoneType.getLong("id")));
            }
        });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        // Only save serializes the grid; other operations leave conditionjson as it is.
        if (StringUtils.equals("save", operate.getOperateKey())) {
            setConditionJson();
        }
    }

    /**
     * Copies the grid's serialized condition into conditionjson; a grid with no rows yields an
     * empty string, so saving an emptied grid clears the stored condition.
     */
    private void setConditionJson() {
        Map<String, Object> ret = this.getConditionMap();
        String err = (String) ret.get("err");
        if (!StringUtils.isBlank(err)) {
            this.getView().showMessage(ResManager.loadKDString("条件配置不完整", "ZoneFormPlugin_1",
                    "bos-address-formplugin", new Object[0]), err, MessageTypes.Default);
        } else {
            this.getModel().setValue(CONDITION_JSON, ret.get(CONDITION_JSON));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        Map<String, Object> controlMetadata = new HashMap<>(10);
        Map<String, Object> itemMetadata = new HashMap<>();
        // Same limit as the server-side property in initialize, sent to the client control for new
        // records.
        itemMetadata.put("maxlength", 100000);
        controlMetadata.put("item", itemMetadata);
        view.updateControlMetadata(CONDITION_JSON, controlMetadata);
        view.sendFormAction(view);
        // Setting the zone type in init mode keeps the preset parent, which
        // setStartEndTimeDefaultValue then reads to copy the parent's times.
        setZoneTypeDefaultValue(e);
        setStartEndTimeDefaultValue();
    }

    /**
     * Returns conditionjson, an empty string when the grid has no rows, plus filterdescription for
     * a non-empty grid. The condition is serialized through the DynamicFormModel binder, and the
     * description comes from compiling the same condition against cts_address.
     */
    private Map<String, Object> getConditionMap() {
        Map<String, Object> data = new HashMap<>();
        FilterGrid filterGrid = this.getControl("filtergridap");
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        List<SimpleFilterRow> filterList = filterCondition.getFilterRow();
        if (filterList == null || filterList.isEmpty()) {
            data.put(CONDITION_JSON, "");
            return data;
        }
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        ZoneService.renameFieldCaption(filterColumns);
        DomainModelBinder binder = new DomainModelBinder(
                DomainModelType.getDomainModelType("DynamicFormModel", false));
        DcJsonSerializer ser = new DcJsonSerializer(binder);
        binder.setWriteInheritFlag(true);
        Map<String, Object> filterConditionMap = ser.serializeToMap(filterCondition, null);
        String filterJson = SerializationUtils.toJsonString(filterConditionMap);
        FilterBuilder filterBuilder = buildFilterBuilder(filterCondition);
        String desc = filterBuilder.getFilterObject().getFilter();
        data.put(CONDITION_JSON, filterJson);
        data.put(CONDITION_DESCRIPTION, desc);
        return data;
    }

    /**
     * Compiles the condition against the cts_address metadata with user and time services
     * attached; buildFilter(false) has to run before the caller reads getFilterObject.
     */
    private FilterBuilder buildFilterBuilder(FilterCondition filterCondition) {
        MainEntityType type = EntityMetadataCache.getDataEntityType("cts_address");
        FilterBuilder filterBuilder = new FilterBuilder(type, filterCondition);
        filterBuilder.setUserService(new UserService());
        filterBuilder.setTimeService(new TimeService());
        filterBuilder.buildFilter(false);
        return filterBuilder;
    }

    /**
     * The grid is initialized on every bind before the saved condition is loaded, so the restored
     * rows find their columns; an empty conditionjson leaves the grid as initFilterGrid set it.
     */
    @Override
    public void afterBindData(EventObject e) {
        initFilterCondition();
        Object condition = this.getModel().getValue(CONDITION_JSON);
        if (!ObjectUtils.isEmpty(condition)) {
            setDataFilter(condition.toString());
        }
    }

    private void initFilterCondition() {
        FilterGrid filterGrid = this.getControl("filtergridap");
        ZoneService.initFilterGrid(filterGrid);
        this.getView().updateView("filtergridap");
    }

    /**
     * Reverses getConditionMap: the JSON becomes a map, is deserialized with FilterCondition and
     * SimpleFilterRow registered as known types, and is pushed into the grid.
     */
    private void setDataFilter(String dataFilter) {
        Map<String, Object> filterConditionMap = SerializationUtils.fromJsonString(dataFilter, Map.class);
        List<IDataEntityType> dts = new ArrayList<>();
        dts.add(OrmUtils.getDataEntityType(FilterCondition.class));
        dts.add(OrmUtils.getDataEntityType(SimpleFilterRow.class));
        DcJsonSerializer ser = new DcJsonSerializer(dts);
        FilterCondition filterCondition = (FilterCondition) ser.deserializeFromMap(filterConditionMap, null);
        FilterGrid filterGrid = this.getControl("filtergridap");
        filterGrid.SetValue(filterCondition);
    }

    /**
     * Without a parent, the zone runs from today's midnight to END_DATE's midnight in the server's
     * time zone; under UTC+8 the start is 16:00 UTC on the previous day. With a parent, the parent
     * is reloaded from cts_zone and its starttime and endtime are copied.
     */
    private void setStartEndTimeDefaultValue() {
        ZoneId zoneId = ZoneId.systemDefault();
        Date startTime;
        Date endTime;
        DynamicObject parent = (DynamicObject) getModel().getValue("parent");
        if (parent == null) {
            LocalDate startDate = LocalDate.now();
            ZonedDateTime startZoneDateTime = startDate.atStartOfDay(zoneId);
            startTime = Date.from(startZoneDateTime.toInstant());
            ZonedDateTime endZoneDateTime = END_DATE.atStartOfDay(zoneId);
            endTime = Date.from(endZoneDateTime.toInstant());
        } else {
            DynamicObject parentEntity = BusinessDataServiceHelper.loadSingle(parent.getPkValue(), "cts_zone");
            startTime = parentEntity.getDate("starttime");
            endTime = parentEntity.getDate("endtime");

        }
        getModel().setValue("starttime", startTime);
        getModel().setValue("endtime", endTime);
    }

    /**
     * Reads the parent already on the new data entity and gives the zone that parent's zone type,
     * loaded from cts_zone; with no preset parent the zone type is left unchanged.
     */
    private void setZoneTypeDefaultValue(EventObject e) {
        DynamicObject parent = (DynamicObject) ((BaseModel) e.getSource()).getDataEntity().get("parent");
        if (parent != null) {
            long id = parent.getLong("id");
            DynamicObject parentNode = BusinessDataServiceHelper.loadSingle(id, "cts_zone");
            long zoneTypeId = parentNode.getDynamicObject("zonetype").getLong("id");
            // Set in init mode, so zoneTypeChanged does not clear the preset parent.
            this.getModel().beginInit();
            this.getModel().setValue("zonetype", zoneTypeId);
            this.getModel().endInit();
        }
    }

    /**
     * A change to zonetype by the user, or by code outside init mode, clears parent through
     * zoneTypeChanged, so a parent of another type cannot stay selected.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String changeName = e.getProperty().getName();
        if (changeName.equals("zonetype")) {
            zoneTypeChanged();
        }
    }

    private void zoneTypeChanged() {
        this.getModel().setValue("parent", "");
    }

}

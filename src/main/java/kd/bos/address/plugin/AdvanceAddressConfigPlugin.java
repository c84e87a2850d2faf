/*
 * Backs the advanced-address settings form: it binds the form to the preset settings record, fills
 * its combo boxes, and shows, hides, enables or disables the map controls as values change. On
 * save, the migration entry rows are checked against each referenced bill's runtime metadata. The
 * connection test probes every map configuration row and writes its connstatus. The
 * data-initialization operation first saves, then starts initData on a background thread. initData
 * holds a distributed lock and, for each migration entry, uses direct SQL to turn the bill rows
 * whose address column is still 0 into committed addresses, then messages the current user a
 * report.
 */
package kd.bos.address.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.address.util.HttpUtil;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.inte.api.address.AddressCommitResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.businessfield.AddressField;
import kd.bos.metadata.entity.commonfield.AdminDivisionField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 地址参数配置表单插件
 */
public class AdvanceAddressConfigPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(AdvanceAddressConfigPlugin.class);


    /**
     * Resource project passed to every ResManager lookup in this class, so all the localized texts
     * below resolve from the same bundle.
     */
    private static final String PROJECT_ID = "bos-address-formplugin";

    /**
     * Entity number of the settings record; it holds the same value as CTS_ADVANCE_ADDRESS, which
     * is used only as the entity number of the report message.
     */
    private static final String ADVANCE_ADDRESS_CONFIG = "cts_advance_address";

    /**
     * Number of the single record that preOpenForm binds the form to.
     */
    private static final String SYSTEM_PRESET_NUMBER = "SYSTEM_PRESET";

    private static final String NUMBER = "number";

    private static final String ID = "id";

    /**
     * Status field on each migration entry row; initData moves it from unsynced or failed to
     * syncing, then to complete or failed, and skips rows already complete.
     */
    private static final String SYNC_STATUS = "syncstatus";

    /**未同步*/
    private static final String SYNC_STATUS_UNSYNC = "0";

    /**同步中*/
    private static final String SYNC_STATUS_SYNCING = "1";

    /**同步完成*/
    private static final String SYNC_STATUS_COMPLETE = "2";

    /**同步失败*/
    private static final String SYNC_STATUS_FAILED = "3";

    /**数据初始化*/
    private static final String INIT_DATA = "initdata";

    /**
     * Task name handed to ThreadPools when initData is scheduled.
     */
    private static final String MOVE_ADDRESS_DATA = "MoveAddressData";

    /**数据初始化锁*/
    private static final String INIT_DATA_LOCK = "bos/cts/move_address/initData";

    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * Combined with an entry's primary key to lock that single entry, so two runs never migrate
     * the same entry at once.
     */
    private static final String MOVE_ADDRESS_ITEM_LOCK_PREFIX = "bos/cts/move_address/";

    /**
     * Keys of the map returned by getTableFieldInfo, read back one by one in initData.
     */
    private static final String OPERATE_TABLE = "operateTable";

    private static final String ADMINDIVISION_KEY_FIELD = "admindivisionKeyField";

    private static final String DETAILADDRESS_KEY_FIELD = "detailaddressKeyField";

    private static final String ADDRESS_KEY_FIELD = "addressKeyField";

    private static final String PK_FIELD = "pkField";

    private static final String BD_ADMINDIVISION = "bd_admindivision";

    private static final String COUNTRY = "country";

    private static final String CTS_ADVANCE_ADDRESS = "cts_advance_address";

    private static final String MESSAGE = "message";

    private static final String FROM_FORM = "fromForm";

    private static final String DETAIL = "detail";

    private static final String ADDRESS_CONFIG_ID = "addressConfigId";

    private static final String ADMINDIVISION = "admindivision";

    private static final String TYPE = "type";

    private static final String NAME = "name";

    /**
     * Combo value that stands for the administrative division itself in the address-format field;
     * it is the only value that enables the division-number column of its row.
     */
    private static final String ADMINDIVISION_ID = "admindivisionid";

    private static final String CTS_ADDRESSPRECONFIG = "cts_addresspreconfig";

    private static final String ADDRESS_CONFIG_FIELD = "addressconfigfield";

    private static final String MAP_FIELD_MAPPING_ENTRY = "mapfieldmappingentry";

    private static final String ADMINDIVISION_NUMBER = "admindivisionnumber";

    private static final String MAP_CONFIG_ENTRY = "mapconfigentry";

    private static final String SEQ = "seq";

    /**
     * Per-row connection result written by the connection test: "0" when it succeeds, "1" when it
     * fails.
     */
    private static final String CONN_STATUS = "connstatus";

    private static final String ENABLE_MAP = "enablemap";

    /**
     * Panel shown or hidden together with the enable-map checkbox according to enablefeature.
     */
    private static final String ADVCONAP1 = "advconap1";

    /**
     * Panel holding the advanced map settings, visible only while enablemap is true.
     */
    private static final String ADVCONAP2 = "advconap2";

    private static final String OPEN = "open";

    /**
     * Default division-number field filled in when a mapping row picks the administrative
     * division.
     */
    private static final String AREACODE = "areacode";

    private static final String CONN_TEST = "conntest";

    private static final String MAP_KEY = "mapkey";

    private static final String MAP_URL = "mapurl";

    private static final String MAP_CONFIG_TYPE = "mapconfigtype";


    /**
     * Boxed constants passed to the view and model setters below.
     */
    private static final Boolean TRUE = Boolean.TRUE;

    private static final Boolean FALSE = Boolean.FALSE;

    private static final String ENABLE_FEATURE = "enablefeature";

    /**
     * 来源表单
     */
    private static final String BILL_KEY = "billkey";

    /**
     * 行政区划字段
     */
    private static final String ADMIN_DIVISION_KEY = "admindivisionkey";

    /**
     * 详细地址字段
     */
    private static final String DETAIL_ADDRESS_KEY = "detailaddresskey";

    /**
     * 高级地址字段
     */
    private static final String ADDRESS_KEY = "addresskey";

    /**
     * Forces edit status and, when the preset record exists, points the form at its primary key,
     * so the form always edits that one record and never starts a new one; with no preset record
     * the primary key is left unset.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        BaseShowParameter formShowParameter = (BaseShowParameter)e.getFormShowParameter();
        formShowParameter.setStatus(OperationStatus.EDIT);
        QFilter qFilter = new QFilter(NUMBER, "=", SYSTEM_PRESET_NUMBER);
        DynamicObject advanceAddressConfig = BusinessDataServiceHelper.loadSingleFromCache(ADVANCE_ADDRESS_CONFIG, ID, qFilter.toArray());
        // 判断是否有主键id，有的话设置为该id，没的话就不设置
        if (advanceAddressConfig != null) {
            formShowParameter.setPkId(advanceAddressConfig.getPkValue());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Rebuilds every dynamic combo list after data is bound and then reapplies the visibility
        // and enable rules, because those are view state and are not stored with the data.
        super.afterBindData(e);
        /* 需要的字段 */
        List<String> typeList = new ArrayList<>();
        typeList.add("1");
        typeList.add("3");
        QFilter typeFilter = new QFilter(TYPE , "in" , typeList );
        DynamicObject[] addressPreConfigArray = BusinessDataServiceHelper.load(CTS_ADDRESSPRECONFIG,
                "number,name,type,basetype",
                new QFilter[]{typeFilter});
        /* 字段key和displayName先存到2个list，再存到comboItem */
        ArrayList<String> keyList = new ArrayList<>();
        // keyList and nameList are filled in step, so index i in one always matches index i in the
        // other when the combo items are built.
        ArrayList<ILocaleString> nameList = new ArrayList<>();
        /*添加行政区划*/
        keyList.add(ADMINDIVISION_ID);
        // The administrative division option always comes first, ahead of the pre-configured
        // fields.
        nameList.add(new LocaleString(ResManager.loadKDString("行政区划",
                "AdvanceAddressConfigPlugin_0",
                PROJECT_ID, new Object[0])));
        for(DynamicObject dy : addressPreConfigArray){
            keyList.add(dy.getString(NUMBER));
            nameList.add((ILocaleString) dy.get(NAME));
        }
        List<ComboItem> comboItemList = new ArrayList<>();
        int i = 0;
        for (String item : keyList){
            ComboItem comboItem = new ComboItem();
            // The caption is taken from nameList at the same index as the key being added, which
            // relies on the two lists being filled in the same order.
            comboItem.setCaption(LocaleString.fromMap(nameList.get(i)));
            i++;
            comboItem.setValue(item);
            comboItemList.add(comboItem);
        }
        ComboEdit comboEdit = (ComboEdit)this.getControl(ADDRESS_CONFIG_FIELD);
        comboEdit.setComboItems(comboItemList);

        // 行政区划下拉
        List<ComboItem> adminNumbercomboItemList = new ArrayList<>();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(BD_ADMINDIVISION);
        Map<String, EntityType> entityTypeMap = mainEntityType.getAllEntities();
        // Only the first main entity type found is read: non-main types are skipped and the break
        // after the inner loop ends the scan.
        for (EntityType entityType : entityTypeMap.values()) {
            // 过滤掉非主实体类型
            if (!(entityType instanceof MainEntityType)) {
                continue;
            }
            // 字段集合，key是字段名
            Map<String, IDataEntityProperty> propMap = entityType.getFields();

            // 取非多语言的文本字段作为下拉项
            for (IDataEntityProperty prop : propMap.values()) {
                // Only plain single-language text fields of the administrative division entity are
                // offered as the division-number source.
                if (prop instanceof TextProp && !(prop instanceof MuliLangTextProp)) {
                    ComboItem comboItem = new ComboItem();
                    comboItem.setValue(prop.getName());
                    comboItem.setCaption(prop.getDisplayName());
                    adminNumbercomboItemList.add(comboItem);
                }
            }
            break;
        }
        ComboEdit adminNumberComboEdit = (ComboEdit)this.getControl(ADMINDIVISION_NUMBER);
        adminNumberComboEdit.setComboItems(adminNumbercomboItemList);

        // 设置行政区划编码字段控件的是否可编辑
        DynamicObjectCollection mapFieldMappingEntryDyColl = this.getModel().getDataEntity().getDynamicObjectCollection(MAP_FIELD_MAPPING_ENTRY);
        for (DynamicObject mapFieldMappingEntryDy : mapFieldMappingEntryDyColl) {
            // seq is 1-based while view row indexes are 0-based, so the row with seq 3 is enabled
            // or disabled at index 2.
            int index = mapFieldMappingEntryDy.getInt(SEQ) - 1;
            if (ADMINDIVISION_ID.equals(mapFieldMappingEntryDy.getString(ADDRESS_CONFIG_FIELD))) {
                this.getView().setEnable(TRUE, index, ADMINDIVISION_NUMBER);
            } else {
                this.getView().setEnable(FALSE, index, ADMINDIVISION_NUMBER);
            }
        }

        //设置可见性
        Boolean enableFeature = (Boolean)this.getModel().getValue(ENABLE_FEATURE);
        if (enableFeature){
            this.getView().setVisible(TRUE, ENABLE_MAP, ADVCONAP1);
        } else {
            this.getView().setVisible(FALSE, ENABLE_MAP, ADVCONAP1);
        }

        // 设置启用地图组件控件的是否可编辑
        DynamicObjectCollection mapconfigentryColl = this.getModel().getEntryEntity(MAP_CONFIG_ENTRY);
        // A single map configuration row whose last connection test failed ("1") is enough to keep
        // the enable-map checkbox read-only.
        boolean lockEnableMap = false;
        for (DynamicObject mapConfigEntry : mapconfigentryColl) {
            String connStatus = mapConfigEntry.getString(CONN_STATUS);
            if ("1".equals(connStatus)) {
                lockEnableMap = true;
                break;
            }
        }
        if (lockEnableMap) {
            this.getView().setEnable(FALSE, ENABLE_MAP);
        } else {
            this.getView().setEnable(TRUE, ENABLE_MAP);
        }

        // 设置高级地图参数的可见性
        Boolean enableMap = (Boolean)this.getModel().getValue(ENABLE_MAP);
        // Hiding happens only when the map is off; nothing here makes the panel visible, so it
        // keeps whatever visibility the form already gives it.
        if (!enableMap) {
            this.getView().setVisible(FALSE, ADVCONAP2);
        }
    }


    /**
     * Reacts before a value is committed: enablefeature asks for confirmation and toggles the map
     * controls, the address-format field enables or clears the division-number column of its row,
     * and enablemap shows or hides the advanced map panel.
     */
    public void beforePropertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();

        if (ENABLE_FEATURE.equals(name)) {
            boolean newValue = Boolean.parseBoolean(e.getChangeSet()[0].getNewValue().toString()) ;
            boolean oldValue = Boolean.parseBoolean(e.getChangeSet()[0].getOldValue().toString()) ;
            // The confirmation is skipped only when the value goes from true to false; for example
            // false to true shows it, while true to false does not, so the revert done in
            // confirmCallBack raises no second prompt.
            if (newValue || !oldValue) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(OPEN,this);
                confirmCallBacks.setView(this.getView());
                // The OPEN callback id routes the user's answer to confirmCallBack.
                this.getView().showConfirm(ResManager.loadKDString("本特性开启后将无法关闭，确认启用？", "AdvanceAddressConfigPlugin_1", PROJECT_ID, new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
            }
            // 设置启用地图组件控件的可见性
            if (newValue) {
                this.getView().setVisible(TRUE, ENABLE_MAP, ADVCONAP1);
            } else {
                this.getView().setVisible(FALSE, ENABLE_MAP, ADVCONAP1);
            }
        } else if (ADDRESS_CONFIG_FIELD.equals(name)) {
            String newValue = (String)e.getChangeSet()[0].getNewValue();
            // Entry row being edited, used so that only that row's division-number cell changes.
            int rowIndex = e.getChangeSet()[0].getRowIndex();

            if (ADMINDIVISION_ID.equals(newValue)) {
                this.getView().setEnable(TRUE, rowIndex, ADMINDIVISION_NUMBER);
                // 设置行政区划编码字段默认值为areacode
                String admindivisionNumber = (String)this.getModel().getValue(ADMINDIVISION_NUMBER, rowIndex);
                // An existing division number is kept; areacode is filled in only when the cell is
                // empty.
                if (StringUtils.isEmpty(admindivisionNumber)) {
                    this.getModel().setValue(ADMINDIVISION_NUMBER, AREACODE, rowIndex);
                }
            } else {
                this.getView().setEnable(FALSE, rowIndex, ADMINDIVISION_NUMBER);
                // Leaving the administrative division option clears the division number as well as
                // locking it, so no stale value is saved with another field.
                this.getModel().setValue(ADMINDIVISION_NUMBER, null, rowIndex);
            }

        } else if (ENABLE_MAP.equals(name)) {
            Boolean newValue = (Boolean)e.getChangeSet()[0].getNewValue();
            this.getView().setVisible(newValue, ADVCONAP2);
        }
    }

    public void afterAddRow(AfterAddRowEventArgs e) {
        if (MAP_FIELD_MAPPING_ENTRY.equals(e.getEntryProp().getName())) {
            // Only the first added row is handled; a new mapping row has no address-format value
            // yet, so its division-number cell starts locked.
            int rowIndex = e.getRowDataEntities()[0].getRowIndex();
            this.getView().setEnable(FALSE, rowIndex, ADMINDIVISION_NUMBER);
        }
    }

    /**
     * 消息框回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Handles the answers to the confirmations raised in beforePropertyChanged (OPEN) and in
        // the connection test (ENABLE_MAP).
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (OPEN.equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // On Yes the feature stays on, and the user is reminded to maintain the migration
                // entries and run data initialization.
                this.getView().showConfirm(ResManager.loadKDString("请维护需要迁移的历史地址数据并运行【数据初始化】。如果您没有或不需要迁移原地址数据，请忽略。",
                        "AdvanceAddressConfigPlugin_2", PROJECT_ID, new Object[0]), MessageBoxOptions.OK);
            } else if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {
                // On No the checkbox is put back to false, undoing the change that triggered the
                // prompt.
                this.getModel().setValue(ENABLE_FEATURE, FALSE);
            }
        } else if (ENABLE_MAP.equals(callBackId) && Objects.equals(ENABLE_MAP, messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // Yes on the connection-test prompt switches the map on; No leaves it as it was.
                this.getModel().setValue(ENABLE_MAP , TRUE);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Save is blocked when buildTipMessage reports problems; the two custom no-op operations,
        // conntest and initdata, are handled here by their operation key.
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            StringBuilder messageBuilder = new StringBuilder();
            // buildTipMessage returns true when it found problems, and in that case it has already
            // appended them to messageBuilder.
            if (buildTipMessage(messageBuilder)) {
                args.setCancel(true);
                this.getView().showErrorNotification(messageBuilder.toString());
            }
        } else if (args.getSource() instanceof Donothing) {
            Donothing operation = (Donothing)args.getSource();
            String operateKey = operation.getOperateKey();
            if (CONN_TEST.equals(operateKey)) {
                // The data entity is read with true so that the map configuration entry rows are
                // fully available for the test.
                DynamicObjectCollection mapConfigEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection(MAP_CONFIG_ENTRY);
                int i = 0;
                boolean canEnableMap = true;
                for (DynamicObject mapConfig : mapConfigEntry) {
                    String mapKey = mapConfig.getString(MAP_KEY);
                    String mapUrl = mapConfig.getString(MAP_URL);
                    String mapConfigType = mapConfig.getString(MAP_CONFIG_TYPE);
                    // i advances with the iteration, so each row's result is written to the
                    // matching row index.
                    boolean connStatus = HttpUtil.testConnection(mapConfigType, mapKey, mapUrl);
                    this.getModel().setValue(CONN_STATUS, connStatus ? "0" : "1" , i);
                    i++;
                    if (!connStatus) {
                        canEnableMap = false;
                    }
                }
                Boolean enableMap = (Boolean)this.getModel().getValue(ENABLE_MAP);
                // The user is asked to switch the map on only when every row connected and the map
                // is currently off; an empty entry also leaves canEnableMap true.
                if (canEnableMap && !enableMap) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(ENABLE_MAP,this);
                    confirmCallBacks.setView(this.getView());
                    String confirmMessage = ResManager.loadKDString("连接成功。是否启用地图组件？", "AdvanceAddressConfigPlugin_3", PROJECT_ID, new Object[0]);
                    this.getView().showConfirm(confirmMessage, MessageBoxOptions.YesNo, confirmCallBacks);
                }
                // Any single failed row locks the checkbox and turns the map off if it was on,
                // matching the lock rule applied in afterBindData.
                if (!canEnableMap) {
                    String errorMessage = ResManager.loadKDString("连接失败，请检查接口参数。", "AdvanceAddressConfigPlugin_4", PROJECT_ID, new Object[0]);
                    this.getView().showErrorNotification(errorMessage);
                    this.getView().setEnable(FALSE, ENABLE_MAP);
                    if (enableMap) {
                        this.getModel().setValue(ENABLE_MAP, FALSE);
                    }
                } else {
                    this.getView().setEnable(TRUE, ENABLE_MAP);
                }
            }else if (INIT_DATA.equals(operateKey)) {
                // The form is saved first because the record is reloaded from storage below; if
                // the save does not succeed, initialization is cancelled.
                OperationResult result = this.getView().invokeOperation("save");
                if (!result.isSuccess()) {
                    args.setCancel(true);
                    return;
                }
                // The record is reloaded by a fixed primary key, so the check below sees the saved
                // migration entries and not only the form state.
                DynamicObject advanceAddressConfig = BusinessDataServiceHelper
                        .loadSingle(1235511229410241536L, ADVANCE_ADDRESS_CONFIG);
                if (advanceAddressConfig == null
                        || advanceAddressConfig.getDynamicObjectCollection(ENTRY_ENTITY).size() == 0) {
                    this.getView().showMessage(ResManager.loadKDString("请先维护要进行初始化的单据和字段。",
                            "AdvanceAddressConfigPlugin_5",PROJECT_ID, new Object[0]));
                    args.setCancel(true);
                    return;
                }

                // A null lock info means no run currently holds the whole-run lock, so a new
                // background run is scheduled; otherwise the user is told to retry later.
                DLockInfo lockInfo = DLock.getLockInfo(INIT_DATA_LOCK);
                if (lockInfo == null) {
                    // The request context is passed along so that RequestContext.get in sendMsg
                    // still finds the user who started the run.
                    ThreadPools.executeOnceIncludeRequestContext(MOVE_ADDRESS_DATA, this::initData);
                    this.getView().showMessage(ResManager.loadKDString("地址数据正在后台初始化，完成后将通过消息中心通知。",
                            "AdvanceAddressConfigPlugin_6", PROJECT_ID, new Object[0]));
                } else {
                    this.getView().showMessage(ResManager.loadKDString("地址数据正在初始化中，请稍后重试。",
                            "AdvanceAddressConfigPlugin_7", PROJECT_ID, new Object[0]));
                }
            }
        }
    }

    /**
     * Runs the migration in the background: it blocks until it holds the whole-run lock, migrates
     * each entry under its own lock, and always releases the whole-run lock in finally, even when
     * the settings record is missing and nothing is sent.
     */
    private void initData() {
        DLock lockInitData = DLock.create(INIT_DATA_LOCK, "Address data migration");
        lockInitData.lock();
        try {
            DynamicObject preAddressConfig = BusinessDataServiceHelper
                    .loadSingleFromCache(1234851804710225920L, "cts_addressconfig");
            // Countries listed on the address configuration record; rows whose division belongs to
            // another country are skipped and not counted as errors.
            Set<Long> validCountryId = preAddressConfig.getDynamicObjectCollection(COUNTRY).stream().map(dy -> dy.getLong("fbasedataid_id")).collect(Collectors.toSet());
            DynamicObject advanceAddressConfig = BusinessDataServiceHelper
                    .loadSingle(1235511229410241536L, ADVANCE_ADDRESS_CONFIG);
            if (advanceAddressConfig == null) {
                return;
            }

            // 执行报告
            DynamicObjectCollection mapMoveEntry = advanceAddressConfig.getDynamicObjectCollection(ENTRY_ENTITY);
            // Each entry adds exactly one line to this report, whether it was skipped, failed or
            // succeeded.
            List<String> itemExecInfo = new ArrayList<>();

            for (DynamicObject mapMove : mapMoveEntry) {
                // 单据、行政区划、详细地址字段
                String billKey = mapMove.getDynamicObject(BILL_KEY).getString(NUMBER);
                String admindivisionKey = mapMove.getString(ADMIN_DIVISION_KEY);
                String detailaddressKey = mapMove.getString(DETAIL_ADDRESS_KEY);
                String syncStatus = mapMove.getString(SYNC_STATUS);
                // 不需要同步的直接跳过
                if (SYNC_STATUS_COMPLETE.equals(syncStatus)) {
                    String errorStatus = ResManager.loadKDString(
                            "表单(%1$s),行政区划字段(%2$s),详细地址字段(%3$s)条目，未做同步，条目状态为不需要同步。",
                            "AdvanceAddressConfigPlugin_9", PROJECT_ID, new Object[0]);
                    String itemErrorInfo = String.format(errorStatus, billKey, admindivisionKey, detailaddressKey);
                    itemExecInfo.add(itemErrorInfo);
                    continue;
                }
                // 单条分录做分布式锁，避免多人操作
                Long entryId = (Long)mapMove.getPkValue();
                DLock lock = DLock.create(MOVE_ADDRESS_ITEM_LOCK_PREFIX + entryId,
                        "Address is migrating entries:" + entryId);
                // tryLock does not wait, so an entry locked by another run is reported as skipped
                // and the loop moves on.
                boolean tryLock = lock.tryLock();
                if (!tryLock) {
                    String errorLockNotAcquire = ResManager.loadKDString(
                            "表单(%1$s),行政区划字段(%2$s),详细地址字段(%3$s)条目，未做同步，获取分布式锁失败。",
                            "AdvanceAddressConfigPlugin_10", PROJECT_ID, new Object[0]);
                    String itemErrorInfo = String.format(errorLockNotAcquire, billKey, admindivisionKey,
                            detailaddressKey);
                    itemExecInfo.add(itemErrorInfo);
                    continue;
                }
                try {
                    // 修改分录各自的迁移状态
                    mapMove.set(SYNC_STATUS, SYNC_STATUS_SYNCING);
                    SaveServiceHelper.save(new DynamicObject[] {advanceAddressConfig});
                    // 获取主表信息
                    String entityId = MetadataDao.getIdByNumber(billKey, MetaCategory.Entity);
                    EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
                    Map<String, String> tableFieldInfoMap = getTableFieldInfo(mapMove, entityMetadata);
                    // An empty map means the table, division field, address field or primary key
                    // could not be resolved, so the entry is marked failed without running SQL.
                    if (tableFieldInfoMap.size() == 0) {
                        String errorGetTableInfoFailed = ResManager.loadKDString(
                                "表单(%1$s),行政区划字段(%2$s),详细地址字段(%3$s)条目，获取表结构信息失败。",
                                "AdvanceAddressConfigPlugin_11", PROJECT_ID, new Object[0]);
                        String itemErrorInfo = String.format(errorGetTableInfoFailed, billKey, admindivisionKey,
                                detailaddressKey);
                        itemExecInfo.add(itemErrorInfo);
                        // 修改同步为失败
                        mapMove.set(SYNC_STATUS, SYNC_STATUS_FAILED);
                        SaveServiceHelper.save(new DynamicObject[] {advanceAddressConfig});
                        continue;
                    }
                    String operateTable = tableFieldInfoMap.get(OPERATE_TABLE);
                    String admindivisionKeyField = tableFieldInfoMap.get(ADMINDIVISION_KEY_FIELD);
                    String detailaddressKeyField = tableFieldInfoMap.get(DETAILADDRESS_KEY_FIELD);
                    String addressKeyField = tableFieldInfoMap.get(ADDRESS_KEY_FIELD);
                    String pkField = tableFieldInfoMap.get(PK_FIELD);

                    // 拼接需要执行的sql语句及update语句的sql
                    String selectSql = String.format(
                            "select %s,%s from %s where %s = 0",
                            pkField, admindivisionKeyField, operateTable, addressKeyField);
                    // The detail column is added to the select only when the bill really has that
                    // field.
                    if (StringUtils.isNotEmpty(detailaddressKeyField)) {
                        selectSql = String.format(
                                "select %s,%s,%s from %s where %s = 0",
                                pkField, admindivisionKeyField, detailaddressKeyField, operateTable, addressKeyField);
                    }
                    // A detail field that is configured but missing from the bill's metadata fails
                    // the entry, even though a select without it was already built.
                    if (StringUtils.isEmpty(detailaddressKeyField) && StringUtils.isNotEmpty(detailaddressKey)) {
                        String errorGetTableInfoFailed = ResManager.loadKDString(
                                "表单(%1$s),行政区划字段(%2$s),详细地址字段(%3$s)条目，该单据详细地址字段不存在。",
                                "AdvanceAddressConfigPlugin_24", PROJECT_ID, new Object[0]);
                        String itemErrorInfo = String.format(errorGetTableInfoFailed, billKey, admindivisionKey,
                                detailaddressKey);
                        itemExecInfo.add(itemErrorInfo);
                        // 修改同步为失败
                        mapMove.set(SYNC_STATUS, SYNC_STATUS_FAILED);
                        SaveServiceHelper.save(new DynamicObject[] {advanceAddressConfig});
                        continue;
                    }
                    // The update repeats the "address = 0" condition, so a row that got an address
                    // after the select is not overwritten.
                    String updateSql = String.format(
                            "update %s set %s = ? where %s = ? and %s = 0",
                            operateTable, addressKeyField, pkField, addressKeyField);
                    // 遍历待同步数据，调用接口生成高级地址并回写表记录
                    DBRoute dbRoute = DBRoute.of(entityMetadata.getDBRouteKey());
                    // Collects the primary keys of rows that could not be converted; the entry's
                    // final status depends only on whether this list is empty.
                    List<Object> errorEntityIdList = new ArrayList<>();
                    DB.query(dbRoute, selectSql, rs -> {
                        while(rs.next()) {
                            // 查询遍历每条待同步数据
                            Object fid = rs.getLong(pkField);
                            String admindivisionIdStr = rs.getString(admindivisionKeyField); // 行政区划
                            // Rows with no division, whether an empty value here or 0 below, are
                            // skipped silently and do not count as errors.
                            if (StringUtils.isEmpty(admindivisionIdStr)) {
                                continue;
                            }
                            Long admindivisionId = Long.valueOf(admindivisionIdStr);
                            String detailAddress = null; // 地址信息
                            if (StringUtils.isNotEmpty(detailaddressKeyField)) {
                                detailAddress = rs.getString(detailaddressKeyField);
                            }
                            // 行政区划字段为空的情况直接跳过
                            if (admindivisionId == 0) {
                                continue;
                            }
                            // A division that cannot be loaded, or one without a country, counts
                            // as a row error.
                            DynamicObject adminDivision = BusinessDataServiceHelper.loadSingleFromCache(admindivisionId, BD_ADMINDIVISION);
                            if (adminDivision == null) {
                                errorEntityIdList.add(fid);
                                continue;
                            } else {
                                DynamicObject country = adminDivision.getDynamicObject(COUNTRY);
                                if (country == null) {
                                    errorEntityIdList.add(fid);
                                    continue;
                                }
                                Long countryId = (Long)country.getPkValue();
                                if (!validCountryId.contains(countryId)) {
                                    continue;
                                }
                                try {
                                    // 调用接口同步
                                    AddressCommitResult result = covertAddress(billKey, admindivisionId, detailAddress, countryId);
                                    if (result.getSuccess()) {
                                        DB.execute(dbRoute, updateSql, new Object[]{result.getId(), fid});
                                    } else {
                                        errorEntityIdList.add(fid);
                                        continue;
                                    }
                                } catch (Exception e1) {
                                    errorEntityIdList.add(fid);
                                    continue;
                                }
                            }
                        }
                        return null;
                    });
                    // Rows that were skipped do not count as errors here; the entry is complete
                    // only when no row errored.
                    if (errorEntityIdList.size() > 0) {
                        String errorPartialDataFailed = ResManager.loadKDString(
                                "表单(%1$s),行政区划字段(%2$s),详细地址字段(%3$s)条目，同步失败，部分数据同步错误。",
                                "AdvanceAddressConfigPlugin_12", PROJECT_ID, new Object[0]);
                        String itemErrorInfo = String.format(errorPartialDataFailed, billKey, admindivisionKey, detailaddressKey);
                        itemExecInfo.add(itemErrorInfo);

                        // 修改同步为失败
                        mapMove.set(SYNC_STATUS, SYNC_STATUS_FAILED);
                        SaveServiceHelper.save(new DynamicObject[] {advanceAddressConfig});
                    } else {
                        String syncSuccess = ResManager.loadKDString(
                                "表单(%1$s),行政区划字段(%2$s),详细地址字段(%3$s)条目，同步成功。",
                                "AdvanceAddressConfigPlugin_13", PROJECT_ID, new Object[0]);
                        String itemSuccessInfo = String.format(syncSuccess, billKey, admindivisionKey, detailaddressKey);
                        itemExecInfo.add(itemSuccessInfo);
                        mapMove.set(SYNC_STATUS, SYNC_STATUS_COMPLETE);
                        SaveServiceHelper.save(new DynamicObject[] {advanceAddressConfig});
                    }
                } catch (Exception e) {
                    logger.error("地址迁移异常", e);
                    String syncFailed = ResManager.loadKDString(
                            "表单(%1$s),行政区划字段(%2$s),详细地址字段(%3$s)条目，同步失败。",
                            "AdvanceAddressConfigPlugin_25", PROJECT_ID, new Object[0]);
                    itemExecInfo.add(String.format(syncFailed, billKey, admindivisionKey, detailaddressKey));
                    mapMove.set(SYNC_STATUS, SYNC_STATUS_FAILED);
                    SaveServiceHelper.save(new DynamicObject[] {advanceAddressConfig});
                } finally {
                    // The per-entry lock is released on every path out of the try, including the
                    // continue statements.
                    lock.unlock();
                }
            }
            // 发送消息
            StringBuilder sb = new StringBuilder();
            for (String itenInfo : itemExecInfo) {
                sb.append(itenInfo).append('\n');
            }
            String messageContent = sb.toString();
            // The report is sent once, after all entries, as a single message with one line per
            // entry.
            sendMsg(messageContent);
        } catch (Exception e) {
            // 发送消息 某个地方出现异常，如根据编码获取表单元数据信息失败。
            String moveAddressTaskFailed = ResManager.loadKDString("地址数据迁移任务出错。","AdvanceAddressConfigPlugin_14",
                    PROJECT_ID, new Object[0]);
            sendMsg(moveAddressTaskFailed);
        } finally {
            lockInitData.unlock();
        }
    }

    /**
     * 获取表以及字段相关信息
     * @param dyMove：地址迁移条目
     * @param entityMetadata：表单元数据
     * @return 表以及字段相关信息
     */
    private Map<String, String> getTableFieldInfo(DynamicObject dyMove, EntityMetadata entityMetadata) {
        // Scans every entity of the bill, header and entries alike, for the three configured field
        // keys; the table and primary-key column come from the entity that holds the division
        // field. The result holds the table, division, address and primary-key entries either all
        // together or not at all; the detail column is optional. If a key matches more than once,
        // the last match wins.
        String admindivisionKey = dyMove.getString(ADMIN_DIVISION_KEY);
        String detailaddressKey = dyMove.getString(DETAIL_ADDRESS_KEY);
        String addressKey = dyMove.getString(ADDRESS_KEY);

        String operateTable = null;
        String admindivisionKeyField = null;
        String detailaddressKeyField = null;
        String addressKeyField = null;
        String pkField = null;

        List<Entity<?, ?>> entitys = entityMetadata.getEntitys();
        for (Entity entity : entitys) {
            List<EntityItem> items = entity.getItems();
            for (EntityItem entityItem : items) {
                if (admindivisionKey.equals(entityItem.getKey())) {
                    // 行政区划
                    operateTable = entityMetadata.getFieldByKey(admindivisionKey).getTableName(entity);
                    admindivisionKeyField = entityMetadata.getFieldByKey(admindivisionKey).getFieldName();
                    // Entry entities supply their entry primary-key column and bill entities their
                    // bill primary-key column; any other entity type leaves pkField null, which
                    // makes the result empty.
                    if (entity instanceof EntryEntity) {
                        pkField = ((EntryEntity)entity).getEntryPkFieldName();
                    } else if (entity instanceof BillEntity) {
                        pkField = ((BillEntity)entity).getPkFieldName();
                    }
                } else if (detailaddressKey.equals(entityItem.getKey())) {
                    // 详细地址
                    detailaddressKeyField = entityMetadata.getFieldByKey(detailaddressKey).getFieldName();
                } else if (addressKey.equals(entityItem.getKey())) {
                    // 高级地址
                    addressKeyField = entityMetadata.getFieldByKey(addressKey).getFieldName();
                }
            }
        }

        Map<String, String> result = new HashMap<>();
        if (StringUtils.isNotEmpty(operateTable)
                && StringUtils.isNotEmpty(admindivisionKeyField)
                && StringUtils.isNotEmpty(addressKeyField)
                && StringUtils.isNotEmpty(pkField)) {
            result.put(OPERATE_TABLE, operateTable);
            result.put(ADMINDIVISION_KEY_FIELD, admindivisionKeyField);
            if (StringUtils.isNotEmpty(detailaddressKeyField)) {
                result.put(DETAILADDRESS_KEY_FIELD, detailaddressKeyField);
            }
            result.put(ADDRESS_KEY_FIELD, addressKeyField);
            result.put(PK_FIELD, pkField);
        }
        return result;
    }

    /**
     * 根据行政区划生成高级地址数据
     */
    private AddressCommitResult covertAddress(String billKey, Long admindivisionId, String detailAddress,
                                              Long countryId) {
        // Builds the commit request with the same fixed address configuration id that initData
        // loads, and includes the row's country, source bill, division and detail text (the detail
        // may be null).
        Map<String, Object> map = new HashMap<>();
        map.put(ADDRESS_CONFIG_ID, 1234851804710225920L);
        map.put(COUNTRY, countryId);
        map.put(FROM_FORM, billKey);
        map.put(ADMINDIVISION, admindivisionId);
        map.put(DETAIL, detailAddress);
        return InteServiceHelper.commitAddressInfo(map);
    }

    /**
     * The current user is both sender and sole recipient; a sending failure is only logged, so it
     * never reaches initData's exception handling.
     */
    private void sendMsg(String messageContent) {
        String title = ResManager.loadKDString("地址数据迁移","AdvanceAddressConfigPlugin_15",
                PROJECT_ID, new Object[0]);
        Long userId = Long.valueOf(RequestContext.get().getUserId());

        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setMessageTitle(new LocaleString(title));
        messageInfo.setMessageContent(new LocaleString(messageContent));
        messageInfo.setUserIds(Collections.singletonList(userId));
        messageInfo.setType(MESSAGE);
        messageInfo.setMessageTag(new LocaleString(title));
        messageInfo.setEntityNumber(CTS_ADVANCE_ADDRESS);
        messageInfo.setSenderId(userId);

        try {
            MessageCenterServiceHelper.sendMessage(messageInfo);
        } catch (Exception e) {
            logger.error("消息发送存在异常：", e);
        }

    }

    /**
     * Checks the form state before a save and returns true when any problem is found, appending
     * each problem to messageBuilder on its own line. Entry rows without a bill are not checked.
     */
    private boolean buildTipMessage(StringBuilder messageBuilder) {
        // 返回值默认false，可以进行保存操作。
        DynamicObjectCollection collection = this.getModel().getEntryEntity(ENTRY_ENTITY);
        List<String> messageList = new ArrayList<>();
        for(int i = 0; i < collection.size(); i++) {
            DynamicObject billkey = collection.get(i).getDynamicObject(BILL_KEY);
            if (billkey != null) {
                // 获取对应单据标准行政区划字段
                String billNumber = billkey.getString(NUMBER);
                String entityId = MetadataDao.getIdByNumber(billNumber, MetaCategory.Entity);
                EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
                // Items are keyed by field key so that each configured key can be looked up
                // directly; Collectors.toMap throws IllegalStateException if two items share a
                // key.
                Map<String, ? extends EntityItem<?>> itemMap = entityMetadata.getItems().stream().collect(Collectors.toMap(AbstractElement::getKey, entityItem -> entityItem));

                boolean isExistError = false;
                String adminDivisionKey = collection.get(i).getString(ADMIN_DIVISION_KEY);
                String detailAddressKey = collection.get(i).getString(DETAIL_ADDRESS_KEY);
                String addressKey = collection.get(i).getString(ADDRESS_KEY);
                EntityItem<?> adminDivision = itemMap.get(adminDivisionKey);
                EntityItem<?> detailAddress = itemMap.get(detailAddressKey);
                EntityItem<?> address = itemMap.get(addressKey);

                // The row number is shown 1-based, so index 0 is reported as row 1.
                String rowTipPrefix = ResManager.loadResFormat("请检查第%s行数据：",
                        "AdvanceAddressConfigPlugin_16",
                        PROJECT_ID, new Object[]{i+1});
                // The prefix and the closing full stop are added only around the joined problems,
                // and the result is used only when isExistError is set.
                StringJoiner joiner = new StringJoiner("，", rowTipPrefix, "。");
                // instanceof is false for null, so a key missing from the bill is reported the
                // same way as a field of the wrong type.
                if (!(adminDivision instanceof AdminDivisionField)) {
                    // 行政区划字段不是行政区划类型。
                    isExistError = true;
                    String notAdminDivisionTip = ResManager.loadResFormat("%s字段不是行政区划类型。",
                            "AdvanceAddressConfigPlugin_19",
                            PROJECT_ID, new Object[]{adminDivisionKey});
                    joiner.add(notAdminDivisionTip);
                }

                // The detail field may be absent; it is an error only when it exists but is not a
                // text field.
                if (detailAddress != null && !(detailAddress instanceof TextField)) {
                    // 详细地址字段不是文本类型(特殊：可以不存在)。
                    isExistError = true;
                    String detailNotTextTip = ResManager.loadResFormat("详细地址字段%s不存在（不是文本类型）",
                            "AdvanceAddressConfigPlugin_20",
                            PROJECT_ID, new Object[]{detailAddressKey});
                    joiner.add(detailNotTextTip);
                }

                if (!(address instanceof AddressField)) {
                    // 高级地址字段不是地址类型。
                    isExistError = true;
                    String notAddressTip = ResManager.loadResFormat("高级地址字段%s不存在（不是地址类型）",
                            "AdvanceAddressConfigPlugin_21",
                            PROJECT_ID, new Object[]{addressKey});
                    joiner.add(notAddressTip);
                }
                if (isExistError) {
                    messageList.add(joiner.toString());
                }
            }
        }

        Boolean enableMap = (Boolean)this.getModel().getValue(ENABLE_MAP);
        if (enableMap) {
            // 如果开启了启用地图组件
            DynamicObjectCollection mapFieldMappingeDyColl = this.getModel().getEntryEntity(MAP_FIELD_MAPPING_ENTRY);
            // 地址字段不能重复
            int mapFieldMappingeDyCollSize = mapFieldMappingeDyColl.size();
            Set<String> addressConfigFieldSet = new HashSet<>();
            for (DynamicObject mapFieldMappingeDy : mapFieldMappingeDyColl) {
                addressConfigFieldSet.add(mapFieldMappingeDy.getString(ADDRESS_CONFIG_FIELD));
            }
            if (mapFieldMappingeDyCollSize > addressConfigFieldSet.size()) {
                String duplicateFieldTip = ResManager.loadKDString("地址格式字段值不能重复，请重新填写。",
                        "AdvanceAddressConfigPlugin_22",
                        PROJECT_ID, new Object[0]);
                messageList.add(duplicateFieldTip);
            }

            // 启用地图时，行政区划时地址格式字段作为必填
            for (DynamicObject mapFieldMappingeDy : mapFieldMappingeDyColl) {
                if (ADMINDIVISION_ID.equals(mapFieldMappingeDy.getString(ADDRESS_CONFIG_FIELD))
                        && StringUtils.isEmpty(mapFieldMappingeDy.getString(ADMINDIVISION_NUMBER))) {
                    String divisionNumberRequiredTip = ResManager.loadKDString("地址格式字段行政区划的行政区划编码字段必填，请重新填写。",
                            "AdvanceAddressConfigPlugin_23",
                            PROJECT_ID, new Object[0]);
                    messageList.add(divisionNumberRequiredTip);
                }
            }
        }
        if (messageList.size() > 0) {
            messageList.forEach(item -> {messageBuilder.append(item).append('\n');});
        }
        // True means the save must be cancelled; an empty list lets the save go on.
        return messageList.size() > 0;
    }
}

/*
 * Drives the address-configuration form. When data is bound, it fills the address structure and
 * address format entries with preset fields. It keeps the administrative-level rows of both
 * entries in step with the chosen countries, the contain-admin flag and the admin level, and it
 * links each structure row's show flag to the format row that has the same preset id. Property
 * changes route to reduceAdminLevelEntry, which deletes admin-level rows and reinserts the allowed
 * ones, and then to controlEntryEntity, which greys out hidden rows and locks preset cells. The
 * page cache carries the selected structure and format id lists, a referenced flag and a one-time
 * tip flag. Saving is checked in beforeDoOperation; checkEntryFields then saves at once or asks
 * for confirmation first.
 */
package kd.bos.address.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.address.util.AddressConfigUtil;
import kd.bos.address.util.AddressUtil;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseModel;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Besides the inherited form events, it listens for F7 selection on the replace-attribute column
 * and for tab selection on the tab container.
 */
public class AddressConfigFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, TabSelectListener {

    /**
     * 预置配置表字段
     */
    private static final String ID = "id",
    SEQ = "seq",
    NAME = "name",
    NUMBER = "number",
    COUNTRY = "country",
    /* 层级 */
    ADMIN_LEVEL = "adminlevel", FIELD_COUNTRYID = "countryid", BASE_DATA_ID = "fbasedataid_id", IS_CONTAIN_ADMIN = "iscontainadmin",
            STRUCT_ENTRY_ENTITY = "structentryentity",
            FORMAT_ENTRY_ENTITY = "formatentryentity",
            STRUCT_PRE_CONFIG_ID = "structpreconfigid",
            FORMAT_PRE_CONFIG_ID = "formatpreconfigid",
            STRUCT_USER_DEFINE_TAG = "structuserdefinetag",
            STRUCT_IS_REQUIRED = "structisrequired",
            STRUCT_IS_NEWLINE = "structisnewline",
            STRUCT_ISSHOW = "structisshow",
            STRUCT_LENGTH_SPEC = "structlengthspec", FORMAT_PREFIX = "formatprefix", FORMAT_SUFFIX = "formatsuffix", CONTAIN_BLANK = "containblank", FORMAT_IS_INCLUDE = "formatisinclude",
            FORMAT_IS_NEWLINE = "formatisnewline",
            FORMAT_REPLACE_ATTR = "formatreplaceattr",
            CONFIG_PRE_ADMIN_LEVEL_NUMBER = "admindivisionid", TABPAGEAP1 = "tabpageap1", TRUE = "true", IS_TIPS_FORMAT_TAB = "is_tips_format_tab",
            TAB_AP = "tabap",
            SELECTED_STRUCT_LIST = "selectedStructList",
            SELECTED_FORMAT_LIST = "selectedFormatList", TYPE = "type",
            ADMIN_DIVISION = "admindivision",
            BD_ADMIN_DIVISION = "bd_admindivision",
            BASE_TYPE = "basetype",
            BD_COUNTRY = "bd_country", OPT_SAVE = "btn_save",
            CTS_ADDRESS = "cts_address",
            CONFIG_ID = "configid";
    /**
     * Structure-entry columns that controlEntryEntityRow toggles together. Their order matters:
     * index 0, the preset config id, is disabled on every call and is never cleared.
     */
    private static final List<String> structFields;
    /**
     * Format-entry columns in the order isIncludeChangedEvent relies on. Index 0 is the preset
     * config id and index 1 is the include flag, which that method leaves out.
     */
    private static final List<String> formatFields;

    static {
        // Both lists are filled once when the class loads and are shared by every form instance.
        structFields = new ArrayList(10);
        structFields.add("structpreconfigid");
        structFields.add("structisrequired");
        structFields.add("structisnewline");
        structFields.add("structuserdefinetag");
        structFields.add("structlengthspec");
        formatFields = new ArrayList(10);
        formatFields.add("formatpreconfigid");
        formatFields.add("formatisinclude");
        formatFields.add("formatisnewline");
        formatFields.add("formatreplaceattr");
        formatFields.add("formatprefix");
        formatFields.add("formatsuffix");
        formatFields.add("containblank");
    }

    /**
     * Registers the replace-attribute F7 listener so beforeF7Select can filter the picker.
     * Registers the tab listeners so tabSelected can show the format tip.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit basedataEdit = this.getControl(FORMAT_REPLACE_ATTR);
        basedataEdit.addBeforeF7SelectListener(this);
        Tab tabEdit = this.getControl(TAB_AP);
        tabEdit.addClickListener(this);
        tabEdit.addTabSelectListener(this);
    }

    /**
     * The steps run in a fixed order. Preset rows are filled first, so that controlEntryEntity and
     * the edit-status helpers see every row. setDataChanged(false) at the end keeps these
     * programmatic edits from marking the form as modified.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        /* 初始化地址结构和地址格式分录，补齐分录中缺失的预置字段 */
        this.initEntryEntity();
        /* 根据isshow字段初始化结构和格式分录状态 */
        this.controlEntryEntity();
        // Only a true flag is ever written here; an unreferenced config leaves the cache entry as
        // it was.
        boolean isReferenced = this.isConfigReferenced();
        if (isReferenced) {
            this.getPageCache().put("isReferenced", TRUE);
        }

        // Without the contain-admin flag, the admin level is cleared and locked, the same as
        // propertyChanged does when the flag is turned off.
        if (!this.getModel().getDataEntity().getBoolean(IS_CONTAIN_ADMIN)) {
            this.getView().getModel().setValue(ADMIN_LEVEL, null);
            this.getView().setEnable(Boolean.FALSE, new String[] {ADMIN_LEVEL});
        }
        // In a new form, the format row whose preset id equals the hardcoded id below gets its
        // include flag ticked. i tracks the row index because the loop walks entities rather than
        // indexes.
        String status = this.getView().getFormShowParameter().getStatus().toString();
        if ("ADDNEW".equals(status)) {
            DynamicObjectCollection formatColl = this.getModel().getDataEntity(true).getDynamicObjectCollection(FORMAT_ENTRY_ENTITY);
            int i = 0;
            for (DynamicObject format : formatColl) {
                Long formatId = (Long) format.getDynamicObject(FORMAT_PRE_CONFIG_ID).getPkValue();
                if (1028973702068313088L == formatId) {
                    this.getModel().setValue(FORMAT_IS_INCLUDE, Boolean.TRUE, i);
                }
                i++;
            }
        }
        // In edit status the shared helpers restrict admin and entry editing. The false argument
        // here differs from the true passed after a successful save.
        boolean isEditStatus = AddressConfigUtil.isEditStatus(this);
        if (isEditStatus) {
            AddressConfigUtil.controlAdminInEditStatus(this, false);
            AddressConfigUtil.controlEntryEntityInEditStatus(this);
        }
        this.getModel().setDataChanged(false);
    }

    /**
     * Returns true when any cts_address record has this config's id in configid. A new record,
     * whose pk is null or 0, counts as unreferenced without any query.
     */
    private boolean isConfigReferenced() {
        /* 检查地址配置是否已被地址引用 */
        Long addrConfigId = (Long) this.getModel().getDataEntity().getPkValue();
        if (addrConfigId != null && addrConfigId != 0) {
            QFilter configF = new QFilter(CONFIG_ID, "=", addrConfigId);
            return QueryServiceHelper.exists(CTS_ADDRESS, new QFilter[] {configF});
        } else {
            return false;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs operationEventArgs) {
        super.beforeDoOperation(operationEventArgs);
        // The operate key picks the branch; any other operation passes through unchanged.
        String operateKey = ((AbstractOperate) operationEventArgs.getSource()).getOperateKey();
        if ("structpreview".equals(operateKey)) {
            operationEventArgs.setCancel(true);
            // Each preview is cancelled and replaced by a country picker. Its action id tells
            // closedCallBack which preview to build from the chosen country.
            AddressConfigUtil.addressConfigPreviewSelectCountry(this.getView(), this.getModel(), this, "select_struct_country");

        } else if ("formatpreview".equals(operateKey)) {
            operationEventArgs.setCancel(true);
            AddressConfigUtil.addressConfigPreviewSelectCountry(this.getView(), this.getModel(), this, "select_format_country");

        } else if (OPT_SAVE.equals(operateKey)) {
            //地址配置保存注入校验,结构、格式必填项
            if (!AddressConfigUtil.checkAddrConfigErrorInfo(this.getView(), this.getModel())) {
                // If the required-field check fails, the save operation is cancelled and nothing
                // below runs.
                operationEventArgs.setCancel(true);
                return;
            }
            // A null admin level is stored as 0, so the record carries a number even when the
            // contain-admin flag is off.
            Object adminLevel = this.getModel().getValue(ADMIN_LEVEL);
            if (null == adminLevel) {
                this.getModel().setValue(ADMIN_LEVEL, 0);
            }
            // checkEntryFields either saves directly or opens a Yes/No confirmation that
            // confirmCallBack completes.
            this.checkEntryFields();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // After btn_save, a parent list view is refreshed so that the saved config shows there.
        if (OPT_SAVE.equals(afterDoOperationEventArgs.getOperateKey())) {
            super.afterDoOperation(afterDoOperationEventArgs);
            if (this.getView().getParentView() instanceof ListView) {
                ((ListView) this.getView().getParentView()).refresh();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Receives the country chosen in the picker opened by beforeDoOperation. Null return data
        // builds no preview.
        switch (e.getActionId()) {
            case "select_struct_country":
                if (e.getReturnData() != null) {
                    AddressConfigUtil.addressConfigStructPreview(this.getView(), this.getModel(), e.getReturnData().toString());
                }
                break;
            case "select_format_country":
                if (e.getReturnData() != null) {

                    AddressConfigUtil.addressConfigFormatPreview(this.getView(), this.getModel(), e.getReturnData().toString());
                }
                break;
        }
    }

    /**
     * Only the first change-set item is read, so a change that spans several rows uses the first
     * new value. Every admin-related branch ends in reduceAdminLevelEntry, so both entries' admin
     * rows are rebuilt after each such change.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        switch (propName) {
            case COUNTRY:

                /*国家不为空可填写行政层级否则隐藏*/
                /* 一旦国家有变化，要遍历层级，删除不需要的层级 */
                DynamicObjectCollection country = (DynamicObjectCollection) newValue;
                // Clearing every country disables and unticks contain-admin; any selected country
                // enables and ticks it.
                Boolean enable = country.size() == 0 ? Boolean.FALSE : Boolean.TRUE;
                this.getView().setEnable(enable, new String[] {IS_CONTAIN_ADMIN});
                this.getModel().setValue(IS_CONTAIN_ADMIN, enable);
                this.reduceAdminLevelEntry();
                break;
            case IS_CONTAIN_ADMIN:
                Boolean contain = (Boolean) newValue;
                // Contain-admin makes the admin level editable and required. Turning it off clears
                // the level, so getAdminLevelNumbers produces no level numbers.
                this.getView().setEnable(contain, new String[] {ADMIN_LEVEL});
                FieldEdit fieldEdit = this.getControl(ADMIN_LEVEL);
                fieldEdit.setMustInput(contain);
                if (!contain) {
                    this.getModel().setValue(ADMIN_LEVEL, null);
                }
                /*行政层级改变，地址格式和地址结构分录调整*/
                this.reduceAdminLevelEntry();
                break;
            case ADMIN_LEVEL:
                this.reduceAdminLevelEntry();
                break;
            // A structure row's show flag and a format row's include flag each cascade to the
            // paired row that has the same preset config id.
            case STRUCT_ISSHOW:
                this.isShowChangedEvent(e);
                break;
            case FORMAT_IS_INCLUDE:
                this.isIncludeChangedEvent(e);
                break;
            default:
                break;
        }
    }

    /**
     * 获取地址表达式行政等级配置
     *
     * @return 值
     */
    private Set<String> getAdminLevelNumbers() {

        //adminLevelNumbers值如:admindivisionid5,admindivisionid4
        //预置行政层级编号集合
        Set<String> adminLevelNumbers = new HashSet<>(16);
        // Builds numbers from admindivisionid1 up to admindivisionidN. N is the smaller of the
        // configured admin level and the highest level among the chosen countries, capped at 6.
        // For example, level 4 with countries whose maximum is 3 gives admindivisionid1 to
        // admindivisionid3.
        Object isContainAdminObj = this.getModel().getValue(IS_CONTAIN_ADMIN);
        Object adminObj = this.getModel().getValue(ADMIN_LEVEL);
        // Only a null contain-admin value returns early. A false value falls through, and then the
        // cleared admin level leaves adminVal at 0.
        if (isContainAdminObj == null) {
            return adminLevelNumbers;
        }
        //包含行政层级
        int factLevel = 0;
        //仅仅从配置值上出处的显示值
        int adminVal = 0;
        if (adminObj != null) {
            String admin = adminObj.toString();
            // A non-empty level string that is not numeric makes parseInt throw
            // NumberFormatException.
            if (StringUtils.isNotEmpty(admin)) {
                adminVal = Integer.parseInt(admin);
            }
        }
        //国家行政层级集合
        DynamicObjectCollection countryArr = (DynamicObjectCollection) this.getModel().getValue(COUNTRY);
        //国家下配置的最大行政层级数
        int maxCountryAdminLevel = 0;
        ArrayList<Long> countryIds = new ArrayList<>(10);
        // With no countries no admin level can apply, so an empty set is returned before any
        // lookup.
        if (CollectionUtils.isEmpty(countryArr)) {
            return adminLevelNumbers;
        }
        // Country ids come from each multi-select row's fbasedataid_id, with duplicates removed.
        countryIds = (ArrayList<Long>) countryArr.stream().map(dynamicObject -> dynamicObject.getLong(BASE_DATA_ID))
                .distinct().collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(countryIds)) {
            maxCountryAdminLevel = AddressUtil.getMaxAdminLevelByCountryIds(countryIds);
        }
        //取国家层级和显示值最小值作为实际设置值
        if (maxCountryAdminLevel < adminVal) {
            factLevel = maxCountryAdminLevel;
        } else {
            factLevel = adminVal;
        }

        // Levels above 6 are clamped, so at most six numbers are produced.
        if (factLevel > 6) {
            factLevel = 6;
        }
        // Counts down from factLevel to 1. A factLevel of 0 or below leaves the set empty.
        for (; factLevel > 0; factLevel--) {
            adminLevelNumbers.add(CONFIG_PRE_ADMIN_LEVEL_NUMBER + factLevel);
        }
        //行政层级编号集合
        return adminLevelNumbers;

    }

    /**
     * 行政层级精简
     */
    private void reduceAdminLevelEntry() {
        // Computes the allowed level numbers once and applies them to the structure entry and then
        // the format entry. Row greying and cell locks are then reapplied, because rows were
        // deleted and inserted.
        EntryGrid structGrid = this.getControl(STRUCT_ENTRY_ENTITY);
        EntryGrid formatGrid = this.getControl(FORMAT_ENTRY_ENTITY);
        /*配置行政层级*/
        Set<String> adminLevelNumbers = this.getAdminLevelNumbers();
        this.adminLevelConfig(STRUCT_ENTRY_ENTITY, structGrid, adminLevelNumbers);
        this.adminLevelConfig(FORMAT_ENTRY_ENTITY, formatGrid, adminLevelNumbers);
        //行政层级精简之后需要对页面中分录的进行编辑控制
        this.controlEntryEntity();

    }

    /**
     * 层级有变化时，删除不需要的层级行并插入新的层级行
     *
     * @param entryEntityKey    分录key
     * @param grid              分录控件
     * @param adminLevelNumbers 行政层级编号集合
     */
    private void adminLevelConfig(String entryEntityKey, EntryGrid grid, Set<String> adminLevelNumbers) {
        /* 判断是否编辑状态 */
        boolean isEditStatus = AddressConfigUtil.isEditStatus(this);
        /*触发行政层级动态增加*/
        BaseModel model = (BaseModel) grid.getModel();
        //获取预置行政字段层级单据配置信息
        List<Map<String, Object>> levelMaps = AddressUtil.getAdminLevelPreConfigList();
        //层级预制的行政层级字段配置id值
        List<String> levelConfigIds = levelMaps.stream().map(levelMap -> levelMap.get(ID).toString()).distinct().collect(Collectors.toList());
        // Row indexes used for deletion are seq minus 1, so seq is treated as a 1-based position
        // matching the grid order.
        DynamicObject[] list = grid.getEntryData().getDataEntitys();
        List<Integer> delRows = new ArrayList<>(10);
        //不可新增行政字段集合
        List<String> cannotAddNumberList = new ArrayList<>();
        // Outside edit status, every preset admin-level row is removed and the allowed ones are
        // added back. In edit status, only rows missing from the cached selection are removed, and
        // cached ones are kept out of the re-add so that they are not duplicated.
        if (!isEditStatus) {
            /*移除所有行政层级*/
            this.deleteRowsNotInEditStatus(list, levelConfigIds, entryEntityKey, delRows);
        } else {
            //编辑、复制，不用移除非脏行，增加行时需考虑到引用
            cannotAddNumberList = this.deleteRowsInEditStatus(entryEntityKey, list, delRows, levelMaps, levelConfigIds);
        }

        // Deletion happens before any insertion, so the seq-based indexes collected above still
        // point at the intended rows.
        if (!CollectionUtils.isEmpty(delRows)) {
            model.deleteEntryRows(entryEntityKey, delRows.stream().mapToInt(Integer::valueOf).toArray());
        }
        // When no level applies, the deletions above stand and nothing is inserted.
        if (CollectionUtils.isEmpty(adminLevelNumbers)) {
            //行政层级集合为空时直接返回
            return;
        }
        List<Map<String, Object>> filterMaps = new ArrayList<>();
        // filterMaps keeps the order of getAdminLevelPreConfigList, and levelInsert places rows in
        // that order.
        if (!isEditStatus) {
            //非编辑、复制状态
            filterMaps = levelMaps.stream()
                    .filter(map -> adminLevelNumbers.contains(map.get(NUMBER).toString())).collect(Collectors.toList());
        } else {
            //lambda中只能使用不再赋值的变量
            List<String> cannotAddNumberConstList = new ArrayList<>(cannotAddNumberList);
            //编辑、复制状态添加新配置的行政字段，且不能包含已引用的行政字段
            filterMaps = levelMaps.stream()
                    .filter(map -> adminLevelNumbers.contains(map.get(NUMBER).toString())
                    && !cannotAddNumberConstList.contains(map.get(NUMBER).toString()))
                    .collect(Collectors.toList());
        }
        //地址格式和地址结构分录是否新增层级数据
        if (!CollectionUtils.isEmpty(filterMaps)) {
            // The rows go to the top of the structure entry and right after the first row of the
            // format entry.
            this.levelInsert(filterMaps, entryEntityKey, model);
        }
    }

    /**
     * !isEditStatus时候,移除所有行政层级
     *
     * @param list             行数据
     * @param levelConfigIds   层级中预制字段id
     * @param entryEntityKey   分录key
     * @param delRows          移除行集合
     */
    private void deleteRowsNotInEditStatus(DynamicObject[] list, List<String> levelConfigIds, String entryEntityKey, List<Integer> delRows) {
        // Marks every row whose preset config id is an admin-level preset. The column checked
        // depends on which entry is processed, and any other entry key marks nothing.
        for (DynamicObject dyObj : list) {

            if (entryEntityKey.equals(STRUCT_ENTRY_ENTITY) && levelConfigIds
                    .contains(dyObj.getDynamicObject(STRUCT_PRE_CONFIG_ID).getPkValue().toString())) {
                delRows.add(dyObj.getInt(SEQ) - 1);

            } else if (entryEntityKey.equals(FORMAT_ENTRY_ENTITY) && levelConfigIds
                    .contains(dyObj.getDynamicObject(FORMAT_PRE_CONFIG_ID).getPkValue().toString())) {
                delRows.add(dyObj.getInt(SEQ) - 1);
            }
        }
    }

    /**
     * 批量插入层级内容
     *
     * @param filterMaps     配置信息
     * @param entryEntityKey 分录key
     * @param model          模型
     */
    private void levelInsert(List<Map<String, Object>> filterMaps, String entryEntityKey, BaseModel model) {
        // Item i goes to row i in the structure entry and to row i+1 in the format entry, so the
        // existing first format row stays first. For example, three levels land in structure rows
        // 0 to 2 and format rows 1 to 3, in preset order.
        for (int i = 0; i < filterMaps.size(); i++) {
            Map<String, Object> dy = filterMaps.get(i);
            int rowIndex = i;
            if (entryEntityKey.equals(STRUCT_ENTRY_ENTITY)) {
                model.insertEntryRow(entryEntityKey, rowIndex);
                model.setItemValueByNumber(STRUCT_PRE_CONFIG_ID, dy.get(NUMBER).toString(), rowIndex);
            } else if (entryEntityKey.equals(FORMAT_ENTRY_ENTITY)) {
                rowIndex = rowIndex + 1;
                model.insertEntryRow(entryEntityKey, rowIndex);
                model.setItemValueByNumber(FORMAT_PRE_CONFIG_ID, dy.get(NUMBER).toString(), rowIndex);
            }
        }
    }

    /**
     * 编辑状态删除行政层级字段
     *
     * @param entryEntityKey          分录key
     * @param list                    分录行数据
     * @param delRows                 删除行Index
     * @param levelMaps               行政层级配置信息
     * @param levelConfigIds          层级预制id
     * @return 不能增加的行政编码列表
     */
    private List<String> deleteRowsInEditStatus(String entryEntityKey, DynamicObject[] list, List<Integer> delRows, List<Map<String, Object>> levelMaps, List<String> levelConfigIds) {
        //不能添加行政层级编号集合
        List<String> cannotAddNumberList = this.structHandle(entryEntityKey, list, levelConfigIds, delRows, levelMaps);

        // Only the format entry is handled here. For the structure entry, structHandle has already
        // filled delRows and the returned list.
        if (entryEntityKey.equals(FORMAT_ENTRY_ENTITY)) {
            //选中行政层级集合
            String selectedFormatListStr = this.getPageCache().get(SELECTED_FORMAT_LIST);
            List<Long> selectedFormatList = new ArrayList<>();
            if (StringUtils.isNotNull(selectedFormatListStr)) {
                // The cache holds a Base64-serialised list of ids. When it is absent, the empty
                // list makes every admin-level row deletable and blocks none from being added.
                selectedFormatList = (List<Long>) SerializationUtils.deSerializeFromBase64(selectedFormatListStr);
            }
            //分录层级中预制字段配置id
            for (DynamicObject dyObj : list) {
                Long formatPreConfigId = (Long) dyObj.getDynamicObject(FORMAT_PRE_CONFIG_ID).getPkValue();
                //预置层级不在选中列表
                if (levelConfigIds.contains(formatPreConfigId.toString()) && !selectedFormatList.contains(formatPreConfigId)) {
                    delRows.add(dyObj.getInt(SEQ) - 1);
                }
            }
            //获取已经引用的配置id
            for (Map<String, Object> levelMap : levelMaps) {
                // Numbers of the selected levels are returned, so adminLevelConfig does not insert
                // those rows a second time.
                if (selectedFormatList.contains(levelMap.get(ID))) {
                    cannotAddNumberList.add(levelMap.get(NUMBER).toString());
                }
            }
        }
        return cannotAddNumberList;
    }

    /**
     * 行政结构处理
     *
     * @param entryEntityKey 行政内容key
     * @param list           分录行数据
     * @param levelConfigIds 行政层级字段id
     * @param delRows        结构或格式脏行
     * @param levelMaps      行政层级预制字段集合
     * @return 不能增加的行政编码列表
     */
    private List<String> structHandle(String entryEntityKey, DynamicObject[] list, List<String> levelConfigIds, List<Integer> delRows, List<Map<String, Object>> levelMaps) {
        List<String> cannotAddNumberList = new ArrayList<>();
        // Mirrors the format branch of deleteRowsInEditStatus, using the structure cache key and
        // column. For the format entry it returns an empty list and adds no deletions.
        if (entryEntityKey.equals(STRUCT_ENTRY_ENTITY)) {
            //选中行政层级集合
            String selectedStructListStr = this.getPageCache().get(SELECTED_STRUCT_LIST);
            List<Long> selectedStructList = new ArrayList<>();
            if (StringUtils.isNotNull(selectedStructListStr)) {
                //选中的行政层级id
                selectedStructList = (List<Long>) SerializationUtils.deSerializeFromBase64(selectedStructListStr);
            }
            //分录层级中预制字段配置id
            for (DynamicObject dyObj : list) {
                Long structPreConfigId = (Long) dyObj.getDynamicObject(STRUCT_PRE_CONFIG_ID).getPkValue();
                //预置层级不在选中列表
                if (levelConfigIds.contains(structPreConfigId.toString()) && !selectedStructList.contains(structPreConfigId)) {
                    delRows.add(dyObj.getInt(SEQ) - 1);
                }
            }
            //获取已经引用的配置id
            for (Map<String, Object> levelMap : levelMaps) {
                if (selectedStructList.contains(levelMap.get(ID))) {
                    cannotAddNumberList.add(levelMap.get(NUMBER).toString());
                }
            }
        }
        return cannotAddNumberList;
    }

    /**
     * 初始化地址结构和地址格式分录，补齐缺失的预置字段
     */
    private void initEntryEntity() {
        EntryGrid structGrid = this.getControl(STRUCT_ENTRY_ENTITY);
        EntryGrid formatGrid = this.getControl(FORMAT_ENTRY_ENTITY);
        //已经增加的地址结构行数据
        DynamicObject[] structList = structGrid.getEntryData().getDataEntitys();
        //已经增加的地址格式行数据
        DynamicObject[] formatList = formatGrid.getEntryData().getDataEntitys();

        // Collects the preset ids already present in each entry as strings, to match the string
        // form of the ids from getPreConfigList that numberList compares against.
        Set<String> structConfigIdSet = new HashSet<>(16);
        for (DynamicObject dy : structList) {
            structConfigIdSet.add(dy.getDynamicObject(STRUCT_PRE_CONFIG_ID).getPkValue().toString());
        }
        Set<String> formatConfigIdSet = new HashSet<>(16);
        for (DynamicObject dy : formatList) {
            formatConfigIdSet.add(dy.getDynamicObject(FORMAT_PRE_CONFIG_ID).getPkValue().toString());
        }

        /*补齐分录中缺失的预置字段*/
        this.perfectConfig(STRUCT_ENTRY_ENTITY, structConfigIdSet, structGrid);
        this.perfectConfig(FORMAT_ENTRY_ENTITY, formatConfigIdSet, formatGrid);
    }

    /**
     * 初始化分录行
     * 补齐分录中缺失的预置字段（地址结构跳过国家，地址格式不跳过）
     *
     * @param entryEntityKey    地址分录key
     * @param configFieldIdSet  已经添加到分录的配置字段
     * @param grid              分录控件
     */
    private void perfectConfig(String entryEntityKey, Set<String> configFieldIdSet, EntryGrid grid) {
        BaseModel model = (BaseModel) grid.getModel();
        /*获取所有配置字段*/
        List<Map<String, Object>> preConfigFieldList = AddressUtil.getPreConfigList();
        /* 排除相等数据 */
        if (configFieldIdSet.size() == preConfigFieldList.size()) {
            return;
        }
        //表单状态
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        //过滤掉新增状态下超过3级、编辑和复制的行政层级
        List<Map<String, Object>> filteredPreConfigFieldList = preConfigFieldList.stream().filter(map -> {
            String field = map.get(NUMBER).toString();
            String level = field.substring(field.length() - 1);

            if (status == OperationStatus.ADDNEW) {
                return !field.contains(CONFIG_PRE_ADMIN_LEVEL_NUMBER) || Integer.parseInt(level) <= 3;
            }

            return !field.contains(CONFIG_PRE_ADMIN_LEVEL_NUMBER);

        }).collect(Collectors.toList());

        /*循环对比数据取得差集*/
        List<String> numberList = this.numberList(entryEntityKey, filteredPreConfigFieldList, configFieldIdSet);
        // Nothing is inserted when every remaining preset is already present.
        if (numberList.size() == 0) {
            return;
        }
        /*批量新增*/
        this.insertEntry(status, entryEntityKey, numberList, model);
    }

    /**
     * 取得分录中缺失的预置字段编码
     *
     * @param entryEntityKey              分录key
     * @param filteredPreConfigFieldList  预置字段配置数据
     * @param configFieldIdSet            分录已有配置字段id集合
     * @return 缺失的预置字段编码集合
     */
    private List<String> numberList(String entryEntityKey, List<Map<String, Object>> filteredPreConfigFieldList, Set<String> configFieldIdSet) {
        ArrayList<String> numberList = new ArrayList<>(10);
        for (Map map : filteredPreConfigFieldList) {
            // A preset counts as missing when its id is absent from the entry. In the structure
            // entry, presets whose number contains country are skipped; the format entry keeps
            // them.
            if (!configFieldIdSet.contains(map.get(ID).toString()) && (!STRUCT_ENTRY_ENTITY.equals(entryEntityKey) ||
                    !map.get(NUMBER).toString().contains(COUNTRY))) {
                numberList.add(map.get(NUMBER).toString());
            }
        }
        return numberList;
    }

    /**
     * 批量新增行数据
     * @param status                  状态
     * @param entryEntityKey          分录key
     * @param numberList              分录预置字段配置编码集合
     * @param model                   模型
     */
    private void insertEntry(OperationStatus status, String entryEntityKey, List<String> numberList, BaseModel model) {
        // New forms append all missing rows in one batch after the existing ones, so values go to
        // index i+originCount. For example, 5 existing rows and 3 missing presets fill rows 5, 6
        // and 7.
        if (status == OperationStatus.ADDNEW) {
            int originCount = this.getModel().getDataEntity(true).getDynamicObjectCollection(entryEntityKey).size();

            this.getModel().batchCreateNewEntryRow(entryEntityKey, numberList.size());
            for (int i = 0; i < numberList.size(); i++) {
                String number = numberList.get(i);
                if (STRUCT_ENTRY_ENTITY.equals(entryEntityKey)) {
                    model.setItemValueByNumber(STRUCT_PRE_CONFIG_ID, number, i + originCount);
                } else if (FORMAT_ENTRY_ENTITY.equals(entryEntityKey)) {
                    model.setItemValueByNumber(FORMAT_PRE_CONFIG_ID, number, i + originCount);
                }
            }
        }
        // In other statuses, rows are appended one at a time, and the row count is read again
        // before each append so that each new row lands at the end.
        if (status != OperationStatus.ADDNEW) {
            for (String number : numberList) {
                int rowCount = model.getEntryRowCount(entryEntityKey);
                model.insertEntryRow(entryEntityKey, rowCount);
                if (STRUCT_ENTRY_ENTITY.equals(entryEntityKey)) {
                    model.setItemValueByNumber(STRUCT_PRE_CONFIG_ID, number, rowCount);
                } else if (FORMAT_ENTRY_ENTITY.equals(entryEntityKey)) {
                    model.setItemValueByNumber(FORMAT_PRE_CONFIG_ID, number, rowCount);
                }
            }
        }
    }

    /**
     * 锁定预置字段列，以及不可修改的替换属性和自定义标签单元格
     */
    private void lockCell() {
        // After removeAll, ids holds the format entry's preset ids that are neither country nor
        // admin presets. Those rows get their replace attribute locked, so only country and admin
        // rows are left with it unlocked here.
        List<String> configIds = AddressUtil.getCountryAndAdminPreConfigIds();
        EntryGrid entryGrid = this.getControl(FORMAT_ENTRY_ENTITY);
        DynamicObject[] list = entryGrid.getEntryData().getDataEntitys();
        List<String> ids = Arrays.stream(list).map(e -> e.getDynamicObject(FORMAT_PRE_CONFIG_ID).getString(ID)).collect(Collectors.toList());
        ids.removeAll(configIds);
        // The preset config column is locked on every format row.
        for (DynamicObject dy : list) {
            this.getView().setEnable(Boolean.FALSE, dy.getInt(SEQ) - 1, new String[] {FORMAT_PRE_CONFIG_ID});
            if (ids.contains(dy.getDynamicObject(FORMAT_PRE_CONFIG_ID).getPkValue().toString())) {
                this.getView().setEnable(Boolean.FALSE, dy.getInt(SEQ) - 1, new String[] {FORMAT_REPLACE_ATTR});
            }
        }
        List<Map<String, Object>> levelMaps = AddressUtil.getAdminLevelPreConfigList();
        List<String> levelConfigIds = levelMaps.stream().map(levelMap -> levelMap.get(ID).toString()).distinct().collect(Collectors.toList());
        EntryGrid structGrid = this.getControl(STRUCT_ENTRY_ENTITY);
        DynamicObject[] structList = structGrid.getEntryData().getDataEntitys();
        // In the structure entry, the preset column is locked on every row and the user-defined
        // tag on admin-level rows.
        for (DynamicObject dy : structList) {
            this.getView().setEnable(Boolean.FALSE, dy.getInt(SEQ) - 1, new String[] {STRUCT_PRE_CONFIG_ID});
            if (levelConfigIds.contains(dy.getDynamicObject(STRUCT_PRE_CONFIG_ID).getPkValue().toString())) {
                this.getView().setEnable(Boolean.FALSE, dy.getInt(SEQ) - 1, new String[] {STRUCT_USER_DEFINE_TAG});
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = showParameter.getListFilterParameter();
        // Uses the focused row's preset config to narrow the replace-attribute picker. For type 2
        // presets backed by bd_country or bd_admindivision, only records whose type is country or
        // admindivision are listed.
        if (FORMAT_REPLACE_ATTR.equals(evt.getProperty().getName())) {
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(FORMAT_PRE_CONFIG_ID);
            Long id = (Long) dynamicObject.getPkValue();
            DynamicObject preConfig = AddressUtil.getPreConfigById(id);
            // An unknown preset leaves the picker unfiltered.
            if (preConfig == null) {
                return;
            }
            String type = preConfig.getString(TYPE);
            String baseType = preConfig.getString(BASE_TYPE);
            if ("2".equals(type)) {
                if (BD_COUNTRY.equals(baseType)) {
                    filterParameter.setFilter(new QFilter(TYPE, "=", COUNTRY));
                }
                if (BD_ADMIN_DIVISION.equals(baseType)) {
                    filterParameter.setFilter(new QFilter(TYPE, "=", ADMIN_DIVISION));
                }
            }
        }
    }

    /**
     * 逻辑层级编辑事件，编辑地址结构分录行政复选框事件
     *
     * @param propertyChangedArgs 字段改变参数
     */
    private void isShowChangedEvent(PropertyChangedArgs propertyChangedArgs) {
        // Indexes format rows by preset id so the counterpart of the changed structure row can be
        // found.
        Map<Object, DynamicObject> formatMap = new HashMap<>(16);
        EntryGrid formatEntryEntity = this.getControl(FORMAT_ENTRY_ENTITY);
        DynamicObject[] formatEntities = formatEntryEntity.getEntryData().getDataEntitys();
        for (DynamicObject format : formatEntities) {
            formatMap.put(format.getDynamicObject(FORMAT_PRE_CONFIG_ID).getPkValue(), format);

        }
        ChangeData changeData = propertyChangedArgs.getChangeSet()[0];
        //取消勾选标识
        Boolean isShow = (Boolean) changeData.getNewValue();
        //当前事件下的行数据
        DynamicObject dataEntity = changeData.getDataEntity();
        // The trailing TRUE marks a structure row, so ticking show also sets the length spec to 1.
        // Unticking clears every structure column except the preset id.
        this.controlEntryEntityRow(structFields, dataEntity.getInt(SEQ) - 1, isShow, Boolean.TRUE);
        DynamicObject formatEntry = formatMap.get(dataEntity.getDynamicObject(STRUCT_PRE_CONFIG_ID).getPkValue());
        // The paired format row is enabled or cleared with the same flag.
        this.controlEntryEntityRow(formatFields, formatEntry.getInt(SEQ) - 1, isShow);
        //修改控制单元格状态
        this.lockCell();
    }

    /**
     * 地址格式编辑事件地址格式包含该字段事件
     *
     * @param propertyChangedArgs 字段改变参数
     */
    private void isIncludeChangedEvent(PropertyChangedArgs propertyChangedArgs) {
        Map<Object, DynamicObject> structMap = new HashMap<>(16);
        EntryGrid structEntryEntity = this.getControl(STRUCT_ENTRY_ENTITY);
        DynamicObject[] structEntities = structEntryEntity.getEntryData().getDataEntitys();
        for (DynamicObject struct : structEntities) {
            structMap.put(struct.getDynamicObject(STRUCT_PRE_CONFIG_ID).getPkValue(), struct);
        }
        ChangeData changeData = propertyChangedArgs.getChangeSet()[0];
        //取消勾选标识
        Boolean isInclude = (Boolean) changeData.getNewValue();
        //当前事件下的行数据
        DynamicObject dataEntity = changeData.getDataEntity();
        // index is 0 for the first format row, which is toggled even when no structure row is
        // shown for it.
        int index = dataEntity.getInt(SEQ) - 1;
        DynamicObject dynamicObject = structMap.get(dataEntity.getDynamicObject(FORMAT_PRE_CONFIG_ID).getPkValue());
        //对应地址结构行是否显示
        Boolean isshow = Boolean.FALSE;
        if (dynamicObject != null) {
            isshow = dynamicObject.getBoolean(STRUCT_ISSHOW);
        }
        // Only rows whose structure counterpart is shown, or the first format row, are toggled. A
        // row with no structure counterpart counts as not shown. Unticking disables and clears the
        // other columns; ticking again enables them.
        if (isshow || index == 0) {
            List<String> newFormatFields = new ArrayList<>(10);
            /* 除了是否包含列，其余列都控制 */
            for (int i = 0; i < formatFields.size(); i++) {
                // Skips index 1, the include flag, so the checkbox the user just changed stays
                // enabled and keeps its value.
                if (i != 1) {
                    newFormatFields.add(formatFields.get(i));
                }
            }
            this.controlEntryEntityRow(newFormatFields, dataEntity.getInt(SEQ) - 1, isInclude);
        }
        //修改控制单元格状态
        this.lockCell();
    }

    /**
     * 地址结构分录未勾选是否显示时，将该结构行及对应的地址格式行置灰，再锁定预置字段单元格。
     */
    private void controlEntryEntity() {
        EntryGrid structEntryEntity = this.getControl(STRUCT_ENTRY_ENTITY);
        EntryGrid formatEntryEntity = this.getControl(FORMAT_ENTRY_ENTITY);
        DynamicObject[] structEntities = structEntryEntity.getEntryData().getDataEntitys();
        List<Object> disabledStructIds = new ArrayList<>(15);
        // Hidden structure rows are disabled, and their preset ids are remembered so that format
        // rows with the same preset id are disabled too.
        for (DynamicObject struct : structEntities) {
            Boolean structisshow = struct.getBoolean(STRUCT_ISSHOW);
            if (!structisshow) {
                disabledStructIds.add(struct.getDynamicObject(STRUCT_PRE_CONFIG_ID).getPkValue());
                this.controlEntryEntityRow(structFields, struct.getInt(SEQ) - 1, Boolean.FALSE);
            }
        }
        DynamicObject[] formatEntities = formatEntryEntity.getEntryData().getDataEntitys();
        for (DynamicObject format : formatEntities) {
            Object formatpreconfigid = format.getDynamicObject(FORMAT_PRE_CONFIG_ID).getPkValue();
            if (disabledStructIds.contains(formatpreconfigid)) {
                this.controlEntryEntityRow(formatFields, format.getInt(SEQ) - 1, Boolean.FALSE);
            }
        }
        // lockCell runs after the row states are set, so its locks apply on top of them. The
        // edit-status helper then applies its own restrictions.
        this.lockCell();
        boolean isEditStatus = AddressConfigUtil.isEditStatus(this);
        if (isEditStatus) {
            AddressConfigUtil.controlEntryEntityInEditStatus(this);
        }
    }

    /**
     * Enables or disables one row's listed columns. Enabling a structure row (any struct argument
     * given) sets the length spec to 1, and enabling sets an include column to true. Disabling
     * clears every column except index 0. Index 0 is disabled again at the end of its turn, so it
     * stays locked either way.
     */
    private void controlEntryEntityRow(List<String> fields, int index, Boolean enable, Boolean... struct) {
        if (enable && struct != null && struct.length > 0) {
            this.getModel().setValue(STRUCT_LENGTH_SPEC, 1, index);
        }
        for (int i = 0; i < fields.size(); i++) {
            String field = fields.get(i);
            this.getView().setEnable(enable, index, new String[] {field});
            if (enable && FORMAT_IS_INCLUDE.equals(field)) {
                this.getModel().setValue(field, Boolean.TRUE, index);
            }
            if (!enable && i != 0) {
                this.getModel().setValue(field, null, index);
            }
            if (i == 0) {
                this.getView().setEnable(Boolean.FALSE, index, new String[] {field});
            }
        }
    }

    /**
     * Returns the country preset's name when the format entry has that row with include unticked,
     * and an empty string otherwise. checkEntryFields adds the name to its warning list.
     */
    private String getCounrtyName() {
        DynamicObjectCollection formatentryentity = this.getModel().getEntryEntity(FORMAT_ENTRY_ENTITY);
        for (int i = 0; i < formatentryentity.size(); i++) {
            DynamicObject dynamicObject = formatentryentity.get(i);
            DynamicObject formatpreconfigid = (DynamicObject) dynamicObject.get(FORMAT_PRE_CONFIG_ID);
            if (formatpreconfigid.get(NUMBER).equals(FIELD_COUNTRYID) && !dynamicObject.getBoolean(FORMAT_IS_INCLUDE)) {
                return formatpreconfigid.getString(NAME);
            }
        }
        return "";
    }

    /**
     * Collects shown structure fields and included format fields, keyed by preset number. Every
     * shown field that the format leaves out, plus an excluded country, is quoted in a warning
     * before saving.
     */
    private void checkEntryFields() {
        Map<String, String> fields = new HashMap<>(16);

        DynamicObjectCollection structentryentity = this.getModel().getEntryEntity(STRUCT_ENTRY_ENTITY);
        for (int i = 0; i < structentryentity.size(); i++) {
            DynamicObject dynamicObject = structentryentity.get(i);
            if (dynamicObject.getBoolean(STRUCT_ISSHOW)) {
                String number = dynamicObject.getDynamicObject(STRUCT_PRE_CONFIG_ID).getString(NUMBER);
                String name = dynamicObject.getDynamicObject(STRUCT_PRE_CONFIG_ID).getString(NAME);
                fields.put(number, name);
            }
        }
        Map<String, String> textFormatMap = new HashMap<>(16);
        DynamicObjectCollection formatentryentity = this.getModel().getEntryEntity(FORMAT_ENTRY_ENTITY);
        for (int i = 0; i < formatentryentity.size(); i++) {
            DynamicObject dynamicObject = formatentryentity.get(i);
            if (dynamicObject.getBoolean(FORMAT_IS_INCLUDE)) {
                String number = dynamicObject.getDynamicObject(FORMAT_PRE_CONFIG_ID).getString(NUMBER);
                String name = dynamicObject.getDynamicObject(FORMAT_PRE_CONFIG_ID).getString(NAME);
                textFormatMap.put(number, name);
            }
        }
        StringBuilder builder = new StringBuilder();
        // Each missing name is wrapped in quotes and followed by the enumeration comma 、, giving a
        // list such as "A"、"B"、.
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            String name = textFormatMap.get(entry.getKey());
            if (StringUtils.isEmpty(name)) {
                builder.append('"');
                builder.append(entry.getValue());
                builder.append("\"、");
            }
        }
        //地址格式未包含国家字段时同样提示
        String countryName = this.getCounrtyName();
        if (StringUtils.isNotEmpty(countryName)) {
            builder.append('"');
            builder.append(countryName);
            builder.append("\"、");
        }
        // With nothing to warn about, the record is saved directly. Otherwise a Yes/No
        // confirmation is shown, and confirmCallBack performs the save.
        if (StringUtils.isEmpty(builder.toString())) {
            boolean isEditStatus = AddressConfigUtil.isEditStatus(this);
            //校验是否已引用
            boolean isReferenced = this.isConfigReferenced();
            // Outside edit status, a config that is already referenced is not saved and the user
            // is told to reopen the page. In edit status, references do not block the save.
            if (!isEditStatus && isReferenced) {
                this.getView().showErrorNotification(ResManager.loadKDString("此地址格式已经被引用，请重新进入此页面进行编辑。",
                        "AddressConfigFormPlugin_2", "bos-address-formplugin", new Object[0]));
                return;
            }
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            SaveServiceHelper.save(new DynamicObject[] {dataEntity});
            this.refreshParentView();
            if (isEditStatus) {
                AddressConfigUtil.controlAdminInEditStatus(this, true);
                AddressConfigUtil.controlEntryEntityInEditStatus(this);
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "AddressConfigFormPlugin_3", "bos-address-formplugin", new Object[0]));
            return;
        }
        // Drops the trailing 、, a single character, before appending the tip. For example,
        // "A"、"B"、 becomes "A"、"B".
        String fieldNames = builder.substring(0, builder.length() - 1);
        // The callback id btn_save routes the user's answer to confirmCallBack.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(OPT_SAVE, this);
        confirmCallBacks.setView(this.getView());
        String tip = ResManager.loadKDString("将不会包含在地址文本，确认保存？", "AddressConfigFormPlugin_1", "bos-address-formplugin", new Object[0]);
        this.getView().showConfirm(fieldNames + tip, MessageBoxOptions.YesNo, confirmCallBacks);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Repeats the direct-save branch of checkEntryFields after the user answers Yes; No does
        // nothing.
        if (Objects.equals(OPT_SAVE, messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                boolean isEditStatus = AddressConfigUtil.isEditStatus(this);

                //校验是否已引用
                boolean isReferenced = this.isConfigReferenced();
                if (!isEditStatus) {
                    if (isReferenced) {
                        this.getView().showErrorNotification(ResManager.loadKDString("此地址格式已经被引用，请重新进入此页面进行编辑。",
                                "AddressConfigFormPlugin_2", "bos-address-formplugin", new Object[0]));
                        return;
                    }
                }
                DynamicObject dataEntity = this.getModel().getDataEntity(true);

                SaveServiceHelper.save(new DynamicObject[] {dataEntity});
                this.refreshParentView();
                if (isEditStatus) {
                    AddressConfigUtil.controlAdminInEditStatus(this, true);
                    AddressConfigUtil.controlEntryEntityInEditStatus(this);

                }
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "AddressConfigFormPlugin_3", "bos-address-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        boolean isEditStatus = AddressConfigUtil.isEditStatus(this);
        // The tip appears only in edit status and only for tabpageap1. Because the cache flag is
        // set after the first showing, it appears once per page.
        if (!isEditStatus || !TABPAGEAP1.equals(evt.getTabKey())) {
            return;
        }
        String isTipsFormatTab = this.getPageCache().get(IS_TIPS_FORMAT_TAB);
        if (isTipsFormatTab == null) {
            String tip = ResManager.loadKDString("格式修改不会更新历史数据，仅对后续该格式数据生效!", "AddressConfigFormPlugin_4", "bos-address-formplugin", new Object[0]);
            this.getView().showMessage(tip, "", MessageTypes.Default);
            this.getPageCache().put(IS_TIPS_FORMAT_TAB, TRUE);
        }
    }

    /**
     * 刷新show form父页面
     */
    private void refreshParentView() {
        // Outside edit status nothing is flagged. In edit status, a cts_addressconfig list parent
        // gets listdatachanged set to 1 in its page cache instead of an immediate refresh.
        boolean isEditStatus = AddressConfigUtil.isEditStatus(this);
        if (isEditStatus) {
            IFormView parentView = this.getView().getParentView();
            if (parentView instanceof ListView) {
                String formId = ((ListView) parentView).getBillFormId();
                if ("cts_addressconfig".equals(formId)) {
                    parentView.getPageCache().put("listdatachanged", "1");
                }
            }
        }
    }
}

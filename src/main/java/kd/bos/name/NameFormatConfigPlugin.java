/*
 * Edits one name-format record: its field entry is filled from a chosen name structure, and its
 * country rows say which countries use it and whether it is their default. Save is always
 * cancelled in beforeDoOperation, and the record is written by saveData instead. A save first
 * passes a number check and a country-row check, then three checks build a confirmation text. If
 * that text is empty, saveData runs at once. Otherwise a Yes/No box is shown, and confirmCallBack
 * clears the conflicting defaults on Yes before calling saveData, using the ids that the checks
 * left in the page cache under globalNumber and countryNumber.
 */
package kd.bos.name;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Form plugin that handles model events, operations and confirm callbacks for the name-format edit
 * form; all state between the save check and its callback is kept in the view's page cache.
 */
public class NameFormatConfigPlugin extends AbstractFormPlugin {

    private static final String FIELD_NAME = "name";
    private static final String FIELD_ISSHOW = "isshow";
    private static final String FIELD_NUMBER = "number";
    private static final String FIELD_COUNTRY = "country";
    private static final String FIELD_ISINCLUDE = "isinclude";
    private static final String FIELD_ISSPACESPLIT = "isspacesplit";
    private static final String FIELD_PREFIX = "prefix";
    private static final String FIELD_SUFFIX = "suffix";
    private static final String ENTRYENTITY = "entryentity";
    private static final String FIELD_NAMECONFIG = "nameconfig";
    private static final String FIELD_PRECONFIGID = "preconfigid";
    private static final String FIELD_IS_GLOBALDEFAULT = "isglobaldefault";

    private static final String CTS_NAMECONFIG_STRUCT = "cts_nameconfigstruct";
    private static final String CTS_NAMECONFIG_FORMAT = "cts_nameconfigformat";
    private static final String OPT_SAVE = "bar_save";
    private static final String PLUGIN_FORM = "bos-address-formplugin";
    /** 序号 **/
    private static final String SEQ = "seq";
    /** 主键 **/
    private static final String FIELD_ID = "id";

    /**
     * Order matters: index 0 is the include flag and the other three are the per-row settings it
     * controls, which controlEntryEntityRow walks from index 1.
     */
    private static final List<String> fields = new ArrayList<>(10);

    static {
        fields.add(FIELD_ISINCLUDE);
        fields.add(FIELD_ISSPACESPLIT);
        fields.add(FIELD_PREFIX);
        fields.add(FIELD_SUFFIX);
    }

    /**
     * Locks editing on records that are already referenced elsewhere, and locks the global-default
     * flag once it is set.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Object id = getModel().getValue(FIELD_ID);
        // 新增时不添加控制
        if (id == null || Long.parseLong(id.toString()) == 0L) {
            return;
        }
        // 判断是否被引用。如果引用则不能修改。 除全局默认格式之外
        boolean referenced = BaseDataRefrenceHelper.isRefrenced(CTS_NAMECONFIG_FORMAT, id);
        if (referenced){
            // Disables the header number, name and structure fields, the whole field entry and the
            // four named toolbar items, so the format of a referenced record stays fixed.
            getView().setEnable(Boolean.FALSE, FIELD_NUMBER, FIELD_NAME, FIELD_NAMECONFIG,
                    ENTRYENTITY, "advconbaritemap", "advconbaritemap1", "advconbaritemap2", "advconbaritemap11");
            // 被引用时国家地区不能修改
            DynamicObjectCollection entryentity1 = getModel().getEntryEntity("entryentity1");
            // Each country row is locked cell by cell, so existing countries cannot be swapped;
            // rows can still be added, and deletion is checked in beforeDoOperation.
            for (int i = 0; i < entryentity1.size(); i++) {
                getView().setEnable(Boolean.FALSE, i,FIELD_COUNTRY);
            }
        }

        // 判断是否全局默认。是的话。不让取消
        Boolean isglobaldefault = (Boolean)getModel().getValue(FIELD_IS_GLOBALDEFAULT);
        // After a record becomes the global default it cannot be unticked here; only saving
        // another record as global default, through confirmCallBack, clears it.
        if (isglobaldefault){
            getView().setEnable(Boolean.FALSE, FIELD_IS_GLOBALDEFAULT);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        IFormView parentView = getView().getParentView();
        if (parentView != null && !(parentView instanceof ListView)) {
            parentView.updateView();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            Object id = getModel().getValue(FIELD_ID);
            // A new record has id 0, so the filter below matches every other row, and any existing
            // record with the same number blocks the save.
            long currentId = Long.parseLong(id.toString());
            // 检查数据 number 是否已经存在
            Object number = getModel().getValue(FIELD_NUMBER);
            QFilter qFilter = new QFilter(FIELD_NUMBER, "=", number)
                    .and(new QFilter(FIELD_ID, "!=", currentId));
            // Example: editing record 900 with number "N01" fails only if some record with an id
            // other than 900 also has number "N01".
            boolean exists = QueryServiceHelper.exists(CTS_NAMECONFIG_FORMAT, qFilter.toArray());
            if (exists) {
                args.setCancel(true);
                getView().showErrorNotification(ResManager.loadKDString("数据已存在", "NameFormatConfigPlugin_0",
                        PLUGIN_FORM,new Object[0]));
                return;
            }
            // 检查国家地区数据重复
            Set<String> countryNames = new HashSet<>(10);
            DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity1");
            for (int i = 0; i < entryentity.size(); i++) {
                DynamicObject dynamicObject = entryentity.get(i).getDynamicObject(FIELD_COUNTRY);
                // 检查是否选择了国家地区
                if (dynamicObject == null){
                    getView().showErrorNotification(ResManager.loadKDString("国家地区为必录。",
                            "NameFormatConfigPlugin_1",PLUGIN_FORM,new Object[0]));
                    args.setCancel(true);
                    return;
                }
                String localeValue = dynamicObject.getLocaleString(FIELD_NAME).getLocaleValue();
                boolean add = countryNames.add(localeValue);
                if (!add) {
                    getView().showErrorNotification(
                            String.format(ResManager.loadKDString("国家地区重复：%s。",
                                    "NameFormatConfigPlugin_2",PLUGIN_FORM,new Object[0]),localeValue));
                    args.setCancel(true);
                    return;
                }
            }

            // 提示，是否存在全局默认格式。检查国家地区是否有默认的配置。
            StringBuilder builder = checkGlobalDefaultFormat();
            // These checks also fill the page cache entries globalNumber and countryNumber (cleared
            // first, so only this save's conflicts are kept), which confirmCallBack reads if the
            // user answers Yes.
            StringBuilder countryBuilder = checkCountryDefaultFormat();
            // 判断是否存在未包含的字段。
            StringBuilder fieldsBuilder = checkFieldsIsInclude(args);
            // A line break is added only when the global text is present; each country conflict
            // already ends in a line break, and the excluded-fields text comes last.
            builder.append(builder.length() > 0 ? "\r\n" : "").append(countryBuilder).append(fieldsBuilder);
            if (StringUtils.isNotEmpty(builder.toString())) {
                // The callback id OPT_SAVE is the one confirmCallBack checks before it clears
                // defaults and saves.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(OPT_SAVE, this);
                confirmCallBacks.setView(getView());
                getView().showConfirm(builder.toString(),MessageBoxOptions.YesNo,confirmCallBacks);
                // The save is cancelled while the dialog is open; the record is written only if
                // the user answers Yes.
                args.setCancel(true);
                return;
            }
            if ((Boolean)getModel().getValue(FIELD_IS_GLOBALDEFAULT)){
                getView().setEnable(Boolean.FALSE, FIELD_IS_GLOBALDEFAULT);
            }
            // No conflicts: the record is written directly, and the cancel below stops the
            // standard save from writing it a second time.
            saveData();
            args.setCancel(true);
        }
        if (args.getSource() instanceof Donothing){
            // previewText casts the structure field and reads its entry without a null check, so
            // this guard must run first.
            if (checkNameConfigNull()) {return;}
            String  previewText = previewText();
            // 如果模板全部禁用了，提示选择
            if (StringUtils.isEmpty(previewText)){
                String tip = ResManager.loadKDString("请选择姓名包含的字段",
                        "NameFormatConfigPlugin_3", PLUGIN_FORM, new Object[0]);
                getView().showErrorNotification(tip);
                return;
            }

            // The preview form gets the assembled text through its custom parameter "text" and
            // opens as a modal dialog.
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("cts_nametextpreview");
            formShowParameter.setCustomParam("text", previewText);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(formShowParameter);
        }
        // 删除国家/地区时判断是否被引用。
        if (args.getSource() instanceof DeleteEntry){
            Object id = getModel().getValue(FIELD_ID);
            // An unsaved record has no stored country links, so any row may be deleted.
            if (id == null || Long.parseLong(id.toString()) == 0L) {
                return;
            }
            // 格式被引用时，已关联的国家地区不能删除
            boolean referenced = BaseDataRefrenceHelper.isRefrenced(CTS_NAMECONFIG_FORMAT, id);
            if (referenced){
                List<Long> countrys = new ArrayList<>(10);
                // Collects the country ids that are stored for this record, as opposed to rows
                // added in the current edit.
                DB.query(DBRoute.basedata,"select fcountry  from t_cts_nameconfigcountries where fid = " + id, rs -> {
                    while (rs.next()){
                        countrys.add(rs.getLong("fcountry"));
                    }
                    return null;
                });

                DynamicObjectCollection entryentity1 = getModel().getEntryEntity("entryentity1");
                EntryGrid entryGrid = getControl("entryentity1");
                // The row being deleted is taken to be the grid's focused row.
                int row = entryGrid.getEntryState().getFocusRow();
                DynamicObject dynamicObject = entryentity1.get(row);
                if (dynamicObject != null){
                    DynamicObject country = dynamicObject.getDynamicObject(FIELD_COUNTRY);
                    // Only countries that are already stored are protected; a row added in this
                    // session can still be deleted from a referenced record.
                    if (country != null && countrys.contains(Long.parseLong(country.getPkValue().toString()))){
                        getView().showErrorNotification(
                                ResManager.loadKDString("国家/地区数据已被引用，不能删除。",
                                "NameFormatConfigPlugin_4",PLUGIN_FORM,new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns a replace prompt when this record is marked global default and another record with a
     * different number already is; otherwise it returns an empty builder.
     */
    private StringBuilder checkGlobalDefaultFormat() {
        StringBuilder builder = new StringBuilder();
        // Cleared first, so an id left by an earlier, unconfirmed save attempt cannot be applied
        // by confirmCallBack.
        getView().getPageCache().remove("globalNumber");
        // 提示，是否存在全局默认格式。
        if ((Boolean)getModel().getValue(FIELD_IS_GLOBALDEFAULT)) {
            // 查询其他的全局默认格式
            QFilter[] qFilters = new QFilter[]
                    {new QFilter(FIELD_IS_GLOBALDEFAULT, "=", '1'),
                     new QFilter(FIELD_NUMBER, "!=",getModel().getValue(FIELD_NUMBER))
                    };
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(CTS_NAMECONFIG_FORMAT,
                    FIELD_NUMBER + "," + FIELD_NAME + "," + FIELD_COUNTRY, qFilters);
            if (dynamicObject != null) {
                String number = dynamicObject.getString(FIELD_NUMBER);
                builder.append(String.format(ResManager.
                                loadKDString("存在全局默认格式：%s,确认替换？",
                                        "NameFormatConfigPlugin_5",PLUGIN_FORM,new Object[0])
                        , number));
                // The other record's primary key, not its number, is cached; confirmCallBack
                // parses it as a long to clear that record's global flag.
                getView().getPageCache().put("globalNumber", dynamicObject.getPkValue().toString());
            }
        }
        return builder;
    }

    /**
     * Finds, for each country row marked default here, another record that is already the default
     * for that country, and returns one prompt line per conflict.
     */
    private StringBuilder checkCountryDefaultFormat(){
        getView().getPageCache().remove("countryNumber");

        // 所有的国家地区分录
        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity1");
        // 查询出所有的默认数据
        Map<Long, DynamicObject> idMap = new LinkedHashMap<>(16);
        for (int i = 0; i < entryentity.size(); i++) {
            boolean isdefault = entryentity.get(i).getBoolean("isdefault");
            if (isdefault) {
                DynamicObject  country= entryentity.get(i).getDynamicObject(FIELD_COUNTRY);
                idMap.put(Long.parseLong(country.getPkValue().toString()), country);
            }
        }
        // 查询出国家地区默认的模板
        List<Long> ids = idMap.keySet().stream().collect(Collectors.toList());
        // Maps country id to the id of the other record that is its default; this record's own
        // rows are excluded when it has an id.
        Map<Long, Long> idsMap = countryDefaultMap(ids);
        Map<Long, DynamicObject> idNameConfigs = new HashMap<>(16);
        // 查询模板。循环获取数据。
        StringBuilder builder = new StringBuilder();
        if (idsMap.size() != 0){
            QFilter[] qFilters = {new QFilter(FIELD_ID, "in", idsMap.values())};
            // Loads the conflicting records only to show their numbers in the prompt.
            DynamicObject[] nameconfigformats = BusinessDataServiceHelper.load(CTS_NAMECONFIG_FORMAT,
                    FIELD_NUMBER + "," + FIELD_NAME, qFilters);
            for (int i = 0; i < nameconfigformats.length; i++) {
                idNameConfigs.put(Long.parseLong(nameconfigformats[i].getPkValue().toString()),
                        nameconfigformats[i]);
            }

            StringBuilder numberBuilder = new StringBuilder();
            // idsMap is a HashMap, so prompt lines follow its order and not the order of the
            // country rows.
            for (Map.Entry<Long, Long> entry: idsMap.entrySet()){
                String name = idMap.get(entry.getKey()).getLocaleString(FIELD_NAME).getLocaleValue();
                DynamicObject dynamicObject = idNameConfigs.get(entry.getValue());
                String number = dynamicObject.getString(FIELD_NUMBER);
                // Builds the cached list of country keys with a trailing comma, e.g. "101,205,";
                // String.split in confirmCallBack drops the trailing empty piece.
                numberBuilder.append(idMap.get(entry.getKey()).getPkValue()).append(',');
                String countryTip = String.format(ResManager.loadKDString("%1$s已存在默认格式：%2$s,确认替换?",
                        "NameFormatConfigPlugin_7",PLUGIN_FORM,new Object[0]), name, number);
                builder.append(countryTip).append("\r\n");
            }
            getView().getPageCache().put("countryNumber", numberBuilder.toString());
        }
        return builder;
    }

    /**
     * Lists every structure row whose include flag is off as a quoted, space-separated name, then
     * appends the warning, e.g. "'Middle' 'Title' " followed by the tip; it returns empty when
     * every row is included.
     */
    private StringBuilder checkFieldsIsInclude(BeforeDoOperationEventArgs args) {
        EntryGrid structGrid = this.getControl(ENTRYENTITY);
        DynamicObject[] structList = structGrid.getEntryData().getDataEntitys();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < structList.length; i++) {
            DynamicObject dynamicObject = structList[i];
            boolean isInclude = dynamicObject.getBoolean(FIELD_ISINCLUDE);
            if (!isInclude){
               builder.append('\'').append(dynamicObject.getDynamicObject(FIELD_PRECONFIGID)
                       .getLocaleString(FIELD_NAME).getLocaleValue()).append('\'').append(' ');
            }
        }
        if (StringUtils.isNotEmpty(builder.toString())) {
            String tip = ResManager.loadKDString("将不会包含在姓名中,确认保存？",
                    "NameFormatConfigPlugin_9",PLUGIN_FORM,new Object[0]);
            builder.append(tip);
        }
        return builder;
    }

    /**
     * 查询国家地区对应的默认格式
     */
    private Map<Long,Long> countryDefaultMap(List<Long> ids) {

        Map<Long,Long> map = new HashMap<>(16);
        // Returning early avoids building an empty IN list when no row is marked default.
        if (ids == null || ids.size() == 0){
            return map;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(" select fid,fcountry from t_cts_nameconfigcountries ");
        builder.append(" where fcountry in( ");
        for (int i = 0; i < ids.size(); i++) {
            if (i == ids.size() - 1){
                builder.append(ids.get(i)).append(')');
            }else {
                builder.append(ids.get(i)).append(',');
            }
        }
        builder.append(" and fisdefault = '1' ");
        Object id = getModel().getValue(FIELD_ID);
        long configId = Long.parseLong(id.toString());

        // For a saved record its own stored rows are excluded, so re-saving a format that is
        // already a country's default is not reported as a conflict with itself.
        if (configId != 0L){
            builder.append(" and fid != ").append(configId);
        }

        DB.query(DBRoute.basedata, builder.toString(), rs -> {
            while (rs.next()){
                // Keyed by country, so if several records are stored as default for one country,
                // only the last row read is kept.
                map.put(rs.getLong("fcountry"), rs.getLong("fid"));
            }
            return null;
        });
        return map;
    }

    /**
     * 判断是否选择了姓名单据格式
     */
    private Boolean checkNameConfigNull(){
        Object nameconfig = getModel().getValue(FIELD_NAMECONFIG);
        if (nameconfig == null){
            String tip = ResManager.loadKDString("请选择姓名单据格式",
                    "NameFormatConfigPlugin_10",PLUGIN_FORM,new Object[0]);
            getView().showErrorNotification(tip);
            return true;
        }
        return false;
    }

    /** 预览展示的字段 **/
    private String previewText(){

        DynamicObject nameconfig =(DynamicObject) getModel().getValue(FIELD_NAMECONFIG);
        DynamicObjectCollection structures = nameconfig.getDynamicObjectCollection(ENTRYENTITY);
        // 存储预制字段键值对
        Map<String, String> preconfigMappingName = new LinkedHashMap<>(16);
        for (int i = 0; i < structures.size(); i++) {
            DynamicObject dynamicObject = structures.get(i);
            boolean isshow = dynamicObject.getBoolean(FIELD_ISSHOW);
            if (isshow){
                String userdefinetag = dynamicObject.getString("userdefinetag");
                DynamicObject preconfigid = dynamicObject.getDynamicObject(FIELD_PRECONFIGID);
                // A structure row's own tag wins; if it is empty, the preset field's localized
                // name is used as the label.
                if (StringUtils.isEmpty(userdefinetag)) {
                    userdefinetag = preconfigid.getLocaleString(FIELD_NAME).getLocaleValue();
                }
                preconfigMappingName.put(preconfigid.getPkValue().toString(), userdefinetag);
            }
        }

        // 取包含字段中的数据。
        Map<String, DynamicObject> nameConfigFormats = new LinkedHashMap<>(16);
        DynamicObjectCollection entryentity = getModel().getEntryEntity(ENTRYENTITY);
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject dynamicObject = entryentity.get(i);
            boolean isinclude = dynamicObject.getBoolean(FIELD_ISINCLUDE);
            if (isinclude){
                String  pkid  = dynamicObject.getDynamicObject(FIELD_PRECONFIGID).getPkValue().toString();
                nameConfigFormats.put(pkid, dynamicObject);
            }
        }

        StringBuilder builder = new StringBuilder();

        Set<Map.Entry<String, DynamicObject>> entries = nameConfigFormats.entrySet();
        // Example: prefix "", label "Surname", suffix "," and space split on give "<Surname>, ";
        // the next included field follows it directly.
        for (Map.Entry<String, DynamicObject> entry: entries){
            String pkid = entry.getKey();
            DynamicObject dynamicObject = entry.getValue();
            String prefix = dynamicObject.getString(FIELD_PREFIX);
            builder.append(prefix);
            builder.append('<').append(preconfigMappingName.get(pkid)).append('>');
            String suffix = dynamicObject.getString(FIELD_SUFFIX);
            builder.append(suffix);
            boolean isspacesplit = dynamicObject.getBoolean(FIELD_ISSPACESPLIT);
            if (isspacesplit){
                builder.append(' ');
            }
        }
        // An empty result means no row is included; the caller then asks the user to pick fields.
        return builder.toString();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // 如果有之前的全局默认格式，改为非全局默认。
        String globalNumber = getView().getPageCache().get("globalNumber");

        // 保存国家地区的默认。
        if (Objects.equals(OPT_SAVE, messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {

                if (StringUtils.isNotEmpty(globalNumber)) {
                    // Removes the global-default flag from the record found by
                    // checkGlobalDefaultFormat, so only one global default remains after this
                    // save.
                    DB.execute(DBRoute.basedata,"update t_cts_nametextconfig "
                            + "set fisglobaldefault = '0' where fid = " + Long.parseLong(globalNumber));
                }

                String countryNumbers = getView().getPageCache().get("countryNumber");
                if (StringUtils.isNotEmpty(countryNumbers)){

                    // "101,205," becomes [101, 205]; an empty or missing cache entry skips the
                    // update.
                    List<Long> ids = Arrays.stream(countryNumbers.split("\\,"))
                            .map(Long::parseLong)
                            .collect(Collectors.toList());

                    StringBuilder sql = new StringBuilder();
                    // Clears the default flag on every stored default row for those countries,
                    // whichever record owns it; this runs before saveData, so what the save then
                    // writes is not reset.
                    sql.append("update t_cts_nameconfigcountries set ")
                            .append("fisdefault = '0' ").append(" where fisdefault = '1' and fcountry in ( ");
                    for (int i = 0; i < ids.size(); i++) {
                        if (i == ids.size() - 1){
                            sql.append(ids.get(i)).append(')');
                        }else{
                            sql.append(ids.get(i)).append(',');
                        }
                    }
                    DB.execute(DBRoute.basedata,sql.toString());
                }
                saveData();
            }
        }
    }

    /**
     * 数据保存。先保存格式，再添加相应国家地区
     */
    private void saveData(){

        DynamicObject dataEntity = getModel().getDataEntity(true);
        Long pkId = Long.valueOf(dataEntity.getPkValue().toString());

        // 如果等于0时。生成id
        if (pkId.longValue() == 0){
            pkId = ID.genLongId();
        }

        DynamicObjectCollection multicountry = dataEntity.getDynamicObjectCollection("multicountry");
        // The multi-country collection is emptied before saving; the country links are written by
        // the inserts below instead.
        multicountry.clear();
        dataEntity.set(FIELD_ID, pkId);
        OperationResult result = OperationServiceHelper.executeOperate("save",
                CTS_NAMECONFIG_FORMAT, new DynamicObject[]{dataEntity}, null);
        // On failure it returns before any link row is inserted, so a failed save leaves no link
        // rows behind.
        if (!result.isSuccess()){
            getView().showErrorNotification(ResManager.loadKDString("保存失败。",
                    "NameFormatConfigPlugin_11",PLUGIN_FORM,new Object[0]));
            return;
        }

        DynamicObjectCollection entryentity1 = dataEntity.getDynamicObjectCollection("entryentity1");
        int size = entryentity1.size();
        for (int i = 0; i < size; i++) {
            // 拼接SQL 添加数据到数据库
            Object[] params = new Object[3];
            params[0] = pkId;
            params[1] = Long.parseLong(entryentity1.get(i).
                    getDynamicObject(FIELD_COUNTRY).getPkValue().toString());
            // Each link row gets its own generated key; e.g. record 900, country 101 and key 555
            // give "values(900,101,555)".
            params[2] = DB.genLongId("");
            StringBuilder builder = new StringBuilder();
            builder.append(params[0]).append(',')
                    .append(params[1]).append(',')
                    .append(params[2]).append(')');

            DB.execute(DBRoute.basedata,"insert into t_cts_nameconfigcountry" +
                    "(fid,fbasedataid,fpkid) values(" + builder.toString());
        }
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                "NameFormatConfigPlugin_12",PLUGIN_FORM,new Object[0]));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {

        String propertityName = propertyChangedArgs.getProperty().getName();
        if (propertityName.equals(FIELD_NAMECONFIG)) {
            addNewRows(propertyChangedArgs);
        }
        if (FIELD_ISINCLUDE.equals(propertityName)) {
            // Only the first change in the set is used, which treats each include toggle as
            // affecting a single row.
            ChangeData changeData = propertyChangedArgs.getChangeSet()[0];
            Boolean isInclude = (Boolean) changeData.getNewValue();
            DynamicObject dataEntity = changeData.getDataEntity();
            // seq is 1-based and row indexes are 0-based, so seq 3 controls row index 2.
            controlEntryEntityRow(dataEntity.getInt(SEQ) - 1, isInclude);
        }
        // 编号修改后显示校验通过的字段提示
        if (FIELD_NUMBER.equals(propertityName)) {
            FieldTip fieldTip = new FieldTip();
            fieldTip.setFieldKey(FIELD_NUMBER);
            fieldTip.setSuccess(true);
            this.getView().showFieldTip(fieldTip);
        }
    }

    /**
     * When include is off, the row's split, prefix and suffix values are cleared and their cells
     * disabled; turning it back on re-enables them but does not restore the old values.
     */
    private void controlEntryEntityRow(int index, Boolean isInclude) {

        // 从 1 开始，跳过“包含”字段本身
        for (int i = 1; i < fields.size(); i++) {
            String field = fields.get(i);
            if (!isInclude) {
                this.getModel()
                        .setValue(field, null, index);
            }
            this.getView().setEnable(isInclude, index, field);
        }
    }

    /**
     * Replaces the whole field entry with one included row per visible field of the newly chosen
     * structure; clearing the structure leaves the entry empty.
     */
    private void addNewRows(PropertyChangedArgs e){
        // 删除所有行
        deleteRows();
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (newValue == null){
            return;
        }
        Object structPk = ((DynamicObject)newValue).getPkValue();

        // The full structure is loaded by primary key, since its entry rows and their show flags
        // are needed here.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(structPk, CTS_NAMECONFIG_STRUCT);
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection(ENTRYENTITY);
        List<DynamicObject> preFields = new ArrayList<>(10);
        for (int i = 0; i < entryentity.size(); i++) {
            boolean ishow = entryentity.get(i).getBoolean(FIELD_ISSHOW);
            // Hidden structure fields get no row, so they can never take part in the name or its
            // preview.
            if (ishow) {
                preFields.add(entryentity.get(i).getDynamicObject(FIELD_PRECONFIGID));
            }
        }
        if (preFields.size() > 0) {
            // Row i receives preFields[i] and starts out included.
            getModel().batchCreateNewEntryRow(ENTRYENTITY, preFields.size());
            // 设置包含和数据
            for (int i = 0; i < preFields.size(); i++) {
                getModel().setValue(FIELD_PRECONFIGID, preFields.get(i).getPkValue(), i);
                getModel().setValue(FIELD_ISINCLUDE, Boolean.TRUE, i);
            }
        }
    }

    /** 修改名称配置格式时，删除所有行 **/
    private void deleteRows(){
        // Deletes every row by passing indexes 0 to n-1 taken from the grid; an empty grid gives
        // an empty array.
        EntryGrid entryentity = this.getView().getControl(ENTRYENTITY);
        int length = entryentity.getEntryData().getDataEntitys().length;
        int[] rows = new int[length];
        for (int i = 0; i < length; i++) {
            rows[i] = i;
        }
        getModel().deleteEntryRows(ENTRYENTITY, rows);
    }
}

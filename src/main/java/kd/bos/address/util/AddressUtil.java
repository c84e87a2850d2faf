/*
 * Builds, formats and saves structured addresses for the cts_address entity from an address
 * template (cts_addressconfig). The template's struct entries decide which fields are visible, how
 * deep admin divisions go and how fields wrap. Its format entries decide how the stored address
 * text is assembled. buildAddressFieldMetas turns a template into an ordered AddressFieldMetadata
 * list through calculateLoadAdminLevel, checkIsShow, createLineWrapList and lineWrap; the form
 * path caches that list as JSON in the page cache. saveAddress copies form values for those
 * fields, composes the text with getFormatStr and runs the save operation, while other helpers
 * render a tag preview, map a map-API JSON reply onto fields, and query presets and admin-division
 * levels.
 */
package kd.bos.address.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.address.common.constant.CommonConstant;
import kd.bos.address.entity.AddressFieldMetadata;
import kd.bos.address.enums.AddressFieldLengthEnum;
import kd.bos.address.enums.AddressFiledTypeEnum;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Stateless holder of static helpers; nothing is kept between calls except what callers store in
 * an IPageCache.
 */
public class AddressUtil {


    /**
     * 地址预设配置字段
     */
    private static final String CTS_ADDRESS_PRE_CONFIG = "cts_addresspreconfig";
    private static final String ID_FIELD = "id";
    private static final String SOURCE = "source";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String SELECT_FIELDS = "id,number,name";

    /**
     * 地址相关参数
     */
    private static final String ADDR_CONFIG_ID = "addrconfigid";
    private static final String ADDR_COUNTRY_ID = "addrcountryid";
    private static final String SOURCE_ENTITY_ID = "sourceEntityId";
    private static final String CTS_ADDRESS = "cts_address";

    /**
     * 地址配置字段
     */
    private static final String CTS_ADDRESS_CONFIG = "cts_addressconfig";
    private static final String FORMAT_ENTRY_ENTITY = "formatentryentity";
    private static final String FORMAT_IS_INCLUDE = "formatisinclude";
    private static final String FORMAT_IS_NEW_LINE = "formatisnewline";
    private static final String FORMAT_PREFIX = "formatprefix";
    private static final String FORMAT_SUFFIX = "formatsuffix";
    private static final String FORMAT_REPLACEA_ATTR = "formatreplaceattr";
    /**
     * Line break written into composed address text whenever a format entry has its new-line flag
     * set.
     */
    private static final String LINE_FEED = "\r\n";
    private static final String STRUCT_ENTRY_ENTITY = "structentryentity";
    private static final String STRUCT_IS_SHOW = "structisshow";
    private static final String STRUCT_IS_REQUIRED = "structisrequired";
    /**
     * struct entries store their visibility flag as text, so it is compared with this string
     * rather than read as a boolean.
     */
    private static final String TRUE = "true";
    private static final String STRUCT_PRE_CONFIG_ID = "structpreconfigid";
    private static final String BD_ADMINDIVISON = "bd_admindivision";
    private static final String BD_COUNTRY = "bd_country";
    private static final String STRUCT_USER_DEFINE_TAG = "structuserdefinetag";
    private static final String STRUCT_IS_NEW_LINE = "structisnewline";
    private static final String STRUCT_LENGTH_SPEC = "structlengthspec";
    private static final String ADMINDIVISION_ID = "admindivisionid";
    private static final String LEVEL = "level";
    /**
     * Length codes stored in structlengthspec; createLineWrapList maps them to SHORT, MEDIUM and
     * LONG, which lineWrap then weighs as 1, 2 and 3 units of a row.
     */
    private static final String LENGTH_SHORT = "1";
    private static final String LENGTH_MEDIUM = "2";
    private static final String LENGTH_LONG = "3";
    private static final String CONFIG_ID = "configid";
    private static final String CREATOR_ID = "creatorid";
    private static final String CREATE_TIME = "createtime";
    private static final String FORMAT_PRE_CONFIG_ID = "formatpreconfigid";


    /**
     * Single page-cache key for the field list, so one form page reuses the first list it builds
     * no matter which parameters later calls carry.
     */
    private static final String BUILD_ADDRESS_FIELD_METAS_CACHE = "buildAddressFieldMetasCache";
    /**
     * 国家
     */
    private static final String COUNTRY_ID = "countryid";

    /**
     * 其他
     */
    private static final String BASE_TYPE = "basetype";
    /**
     * Column alias in the SQL of getMaxAdminLevelByCountryIds, read back from each result row.
     */
    private static final String MAX_LEVEL = "maxLevel";
    private static final String COLUMN_NAME = "columnname";
    /**
     * Appended after a formatted part when its format entry has the containblank flag, separating
     * it from the next part.
     */
    private static final char SPACE_SEPARATOR = ' ';
    private static final String FORMAT_CONTAIN_BLANK = "containblank";
    private static final String ENABLE = "enable";
    private static final String COUNTRY = "country";
    private static final String BD_ADMINDIVISIONLEVEL = "bd_admindivisionlevel";
    private static final String ADMIN_LEVEL = "adminlevel";
    private static final String IS_CONTAIN_ADMIN = "iscontainadmin";
    private static final String PARENT  = "parent";
    /**
     * Entity queried by convertMapAddress and getChildIdListByAdminDivisonIdAndLevel.
     */
    private static final String BD_ADMINDIVISION = "bd_admindivision";
    /**
     * Page-cache key holding a JSON map of property name to string value; saveAddress writes these
     * onto the new address after the template fields.
     */
    private static final String SAVE_VALUE_CACHE = "saveValueCache";


    /**
     * Returns false, after showing a message, when the PC latitude/longitude check fails, the
     * composed text exceeds 1024 characters, or the save operation fails. On success it passes the
     * new id back to the parent view and returns true. The form must carry the addrconfigid,
     * addrcountryid and sourceEntityId custom parameters.
     */
    public static boolean saveAddress(IPageCache pageCache, IFormView view, IDataModel dataModel, boolean isPC) {
        // 保存时若存在不支持的经纬度数据，给出提示
        if (isPC && !checkLatitudeLongitude(pageCache, view, dataModel)) {
            return false;
        }
        // 获取参数
        Long addrConfigId = (Long) view.getFormShowParameter().getCustomParam(ADDR_CONFIG_ID);
        Long addrCountryId = Long.valueOf(view.getFormShowParameter().getCustomParam(ADDR_COUNTRY_ID).toString());
        String sourceEntityId = (String) view.getFormShowParameter().getCustomParam(SOURCE_ENTITY_ID);

        // 生成新的地址
        MainEntityType type = EntityMetadataCache.getDataEntityType(CTS_ADDRESS);
        DynamicObject addressSaveDy = new DynamicObject(type);
        // The id is generated up front so the same value can be handed to the parent view once the
        // save succeeds.
        Long id = ID.genLongId();
        addressSaveDy.set(ID_FIELD, id);
        addressSaveDy.set(SOURCE, sourceEntityId);
        addressSaveDy.set(COUNTRY_ID, BusinessDataServiceHelper.loadSingle(addrCountryId, BD_COUNTRY));
        addressSaveDy.set(CONFIG_ID, BusinessDataServiceHelper.loadSingle(addrConfigId, CTS_ADDRESS_CONFIG));
        // Only fields in the template's visible list are copied; a page that already cached the
        // list reuses it instead of reloading the template.
        List<AddressFieldMetadata> fields = buildAddressFieldMetas(view.getFormShowParameter(), pageCache);
        for (AddressFieldMetadata metadata : fields) {
            addressSaveDy.set(metadata.getFieldKey(), dataModel.getDataEntity().get(metadata.getFieldKey()));
        }
        // The text is built from the form model, not from addressSaveDy, so values applied from
        // the save-value cache below do not enter it.
        String name = getFormatStr(view, pageCache, addrConfigId, dataModel, addrCountryId);
        // Limit counts Java chars of the whole text, including line feeds, prefixes and suffixes
        // added by the format entries.
        if (name.length() > 1024) {
            String msg = ResManager.loadKDString("地址文本超长（最大长度：1024），请更正后保存。", "AddressUtil_0", "bos-address-formplugin");
            view.showErrorNotification(msg);
            return false;
        }
        // Decimal properties are rounded half-up to their declared scale, e.g. "12.3456789" at
        // scale 6 becomes 12.345679; a non-numeric string makes new BigDecimal throw. Any other
        // property receives the raw string.
        if (pageCache != null && pageCache.get(SAVE_VALUE_CACHE) != null) {
            Map<String, String> saveValues = SerializationUtils.fromJsonString(pageCache.get(SAVE_VALUE_CACHE), Map.class);
            saveValues.forEach((propName, value) -> {
                DynamicProperty property = addressSaveDy.getDynamicObjectType().getProperty(propName);
                if (property instanceof DecimalProp) {
                    DecimalProp decimalProp = (DecimalProp) property;
                    BigDecimal val = new BigDecimal(value);
                    val = val.setScale(decimalProp.getScale(), BigDecimal.ROUND_HALF_UP);
                    addressSaveDy.set(propName, val);
                } else {
                    addressSaveDy.set(propName, value);
                }
            });
        }
        // Set after the cached values, so a cached "name" entry is overwritten by the composed
        // text.
        addressSaveDy.set(NAME, name);
        addressSaveDy.set(ENABLE, '1');
        addressSaveDy.set(CREATOR_ID, RequestContext.get().getCurrUserId());
        addressSaveDy.set(CREATE_TIME, new Date());

        // Runs the standard "save" operation on the single new object, which applies the entity's
        // validators before persisting.
        OperationResult operationResult = OperationServiceHelper
                .executeOperate("save", CTS_ADDRESS, new DynamicObject[]{addressSaveDy}, OperateOption.create());
        if (operationResult.isSuccess()) {
            view.returnDataToParent(id);
            return true;
        }
        // Error and validation messages are concatenated with no separator between them.
        StringBuilder stringBuilder = new StringBuilder();
        for (IOperateInfo info : operationResult.getAllErrorOrValidateInfo()) {
            stringBuilder.append(info.getMessage());
        }
        view.showErrorNotification(stringBuilder.toString());
        return false;
    }

    /**
     * Fails when a required longitude or latitude field holds a numeric zero; compareTo makes 0
     * and 0.000000 both count. The display names of the failing fields are joined with "、" into
     * one tip, and the caller then stops the save.
     */
    private static boolean checkLatitudeLongitude(IPageCache pageCache, IFormView view, IDataModel dataModel) {
        List<AddressFieldMetadata> fields = buildAddressFieldMetas(view.getFormShowParameter(), pageCache);
        List<String> errorFieldList = fields.stream()
                .filter(field -> {
                    // 经纬度
                    if (!("longitude".equals(field.getFieldKey()) || "latitude".equals(field.getFieldKey()))) {
                        return false;
                    }
                    // 必录
                    if (!field.getMustInput()) {
                        return false;
                    }
                    BigDecimal val = (BigDecimal) dataModel.getDataEntity().get(field.getFieldKey());
                    // 是0
                    return val.compareTo(BigDecimal.ZERO) == 0;
                })
                .map(AddressFieldMetadata::getFieldName)
                .collect(Collectors.toList());
        if (errorFieldList.size() != 0) {
            String errorTips = String.format(ResManager.loadKDString("%s暂不支持录入0。", "AddressUtil_1", "bos-address-formplugin"), String.join("、", errorFieldList));
            view.showTipNotification(errorTips);
            return false;
        }
        return true;
    }

    /**
     * Same four-step pipeline as buildAddressFieldMetas(Long, DynamicObject), but loads the
     * template by id and uses no page cache.
     */
    private static List<AddressFieldMetadata> getAddressFieldMetas(Long addrConfigId, Long addrCountryId) {
        DynamicObject addrConfigDy = BusinessDataServiceHelper.loadSingle(addrConfigId, CTS_ADDRESS_CONFIG);
        DynamicObjectCollection addrSturctConfigColl = (DynamicObjectCollection) addrConfigDy.get(STRUCT_ENTRY_ENTITY);
        List<AddressFieldMetadata> list = new ArrayList<>();
        // 计算加载到哪级行政区域
        int loadMaxAdminLevel = calculateLoadAdminLevel(addrCountryId, addrConfigDy);
        // 已显示的行政区域级别,用以后续确定上级行政区域
        TreeSet<Integer> admindivisionLevelInfoSet = new TreeSet<>();
        // 筛选已显示的字段、并収到行政区域级别
        checkIsShow(addrSturctConfigColl, loadMaxAdminLevel, admindivisionLevelInfoSet);
        // 创建linewrapList的过程中发现部分行政区域被隐藏后，把部分的换行移动到下一个显示的行政区域上
        createLineWrapList(addrSturctConfigColl, loadMaxAdminLevel, addrCountryId, admindivisionLevelInfoSet,
                list);
        // 行级换行
        lineWrap(list);
        return list;
    }

    /**
     * 根据地址模版实例获取地址的行数
     */
    public static int getLineCountByAddrConfig(DynamicObject addrConfigDy, Long addrCountryId) {
        DynamicObjectCollection addrSturctConfigColl = (DynamicObjectCollection) addrConfigDy.get(STRUCT_ENTRY_ENTITY);
        List<AddressFieldMetadata> list = new ArrayList<>();
        // 计算加载到哪级行政区域
        int loadMaxAdminLevel = calculateLoadAdminLevel(addrCountryId, addrConfigDy);
        // 已显示的行政区域级别,用以后续确定上级行政区域
        TreeSet<Integer> admindivisionLevelInfoSet = new TreeSet<>();
        // 筛选已显示的字段、并収到行政区域级别
        checkIsShow(addrSturctConfigColl, loadMaxAdminLevel, admindivisionLevelInfoSet);
        // 创建linewrapList的过程中发现部分行政区域被隐藏后，把部分的换行移动到下一个显示的行政区域上
        createLineWrapList(addrSturctConfigColl, loadMaxAdminLevel, addrCountryId,
                admindivisionLevelInfoSet, list);
        // 行级换行
        lineWrap(list);

        // 计算行数
        int count = 0;
        for (int i = 0; i < list.size(); i++) {
            AddressFieldMetadata metadata = list.get(i);
            // The first field counts whatever its own flag says, since it always starts the first
            // row.
            if (i == 0 || (i > 0 && metadata.getNextLine())) {
                count++;
            }
        }
        return count;
    }


    /**
     * Form-side entry point: takes the visible field list from the page (cache or template) and
     * the values from the form model.
     */
    private static String getFormatStr(IFormView formView, IPageCache pageCache, Long addrConfigId, IDataModel dataModel,
                                       Long addrCountryId) {
        List<AddressFieldMetadata> structMetadataList = buildAddressFieldMetas(formView.getFormShowParameter(), pageCache);
        return getFormatStr(structMetadataList, dataModel.getDataEntity(), addrConfigId, addrCountryId);
    }

    /**
     * Works in two passes over the template's format entries. The first pass orders the included
     * admin-division entries by adminlevel, highest number first, and finds the first one whose
     * field is visible and has a value; a new-line flag on any earlier, empty entry is moved onto
     * it, since empty base data renders as nothing and its break would be lost. The second pass
     * walks the entries in configured order and appends each included one that is visible or is
     * the country. dataEntity must be a DynamicObject or a Map.
     */
    public static String getFormatStr(List<AddressFieldMetadata> structMetadataList, Object dataEntity,
                                      Long addrConfigId, Long addrCountryId) {
        Set<String> showFieldIdSet = new HashSet<>(16);
        for (AddressFieldMetadata field : structMetadataList) {
            showFieldIdSet.add(field.getFieldKey());
        }
        StringBuilder sb = new StringBuilder();
        // 获取地址配置中的格式项
        DynamicObject addrConfigDy = BusinessDataServiceHelper.loadSingle(addrConfigId, CTS_ADDRESS_CONFIG);
        DynamicObjectCollection coll = (DynamicObjectCollection) addrConfigDy.get(FORMAT_ENTRY_ENTITY);
        // 行政区域组装顺序和显示的级数无关、和行政区域级别有关
        List<DynamicObject> adminDivisionFormatList = new ArrayList<>();
        // 将行政区域格式项按照行政区域级别由大到小排列
        TreeMap<Integer, DynamicObject> adminDivisionFormatMap = new TreeMap<>((levelA, levelB) -> levelB - levelA);
        for (DynamicObject dy : coll) {
            if (dy.getBoolean(FORMAT_IS_INCLUDE)) {
                DynamicObject addrPreConfigDy = BusinessDataServiceHelper.loadSingle(((DynamicObject) dy.get(FORMAT_PRE_CONFIG_ID)).getLong(ID_FIELD), CTS_ADDRESS_PRE_CONFIG);
                if (isAdminDivisionBaseData(addrPreConfigDy)) {
                    // 行政区域Map
                    adminDivisionFormatMap.put(addrPreConfigDy.getInt(ADMIN_LEVEL), dy);
                }
            }
        }
        adminDivisionFormatList.addAll(adminDivisionFormatMap.values());
        // index stays -1 when no visible admin division has a value, and then no break is moved.
        int index = -1;
        DynamicObject lastAdminDivisionFormatDy = null;
        // 查找 第一个值不为空的行政区域
        for (int i = 0; i < adminDivisionFormatList.size(); i++) {
            DynamicObject formatDy = adminDivisionFormatList.get(i);
            DynamicObject addrPreConfigDy = BusinessDataServiceHelper.loadSingle(((DynamicObject) formatDy.get(FORMAT_PRE_CONFIG_ID)).getLong(ID_FIELD), CTS_ADDRESS_PRE_CONFIG);
            // 字段显示的情况下，才校验值。否则放弃该字段
            if (showFieldIdSet.contains(addrPreConfigDy.getString(NUMBER))) {
                Object value = null;
                if (dataEntity instanceof DynamicObject) {
                    // 国家特殊，表单中加了国家字段，但是格式中的国家是从地址组件字段中获取的
                    if (!COUNTRY_ID.equals(addrPreConfigDy.getString(NUMBER))) {
                        value = ((DynamicObject) dataEntity).get(addrPreConfigDy.getString(NUMBER));
                    }
                } else if (dataEntity instanceof Map) {
                    value = ((Map) dataEntity).get(addrPreConfigDy.getString(NUMBER));
                } else {
                    throw new RuntimeException("dataEntity type must is Map or DynamicObject");
                }
                if (value != null) {
                    index = i;
                    lastAdminDivisionFormatDy = formatDy;
                    break;
                }
            }
        }
        // 如果找到的值不是第一个值，且值之前存在是否换行，修改最后一个有值的行政区域
        if (index != -1) {
            boolean lastAdminDivisionNeedNextLine = false;
            // Only entries ordered before the found one are checked; their values were null or
            // their fields hidden.
            for (int i = 0; i < index; i++) {
                DynamicObject formatDy = adminDivisionFormatList.get(i);
                if (formatDy.getBoolean(FORMAT_IS_NEW_LINE)) {
                    lastAdminDivisionNeedNextLine = true;
                    break;
                }
            }
            if (lastAdminDivisionNeedNextLine && lastAdminDivisionFormatDy != null) {
                // Sets the flag on the same entry object the second loop reads, which is how the
                // moved break reaches the output. Example: levels 3, 2, 1 with level 3 empty but
                // flagged and level 2 filled gives level 2 a leading line feed.
                lastAdminDivisionFormatDy.set(FORMAT_IS_NEW_LINE, Boolean.TRUE);
            }
        }
        for (DynamicObject dy : coll) {
            DynamicObject addrPreConfigDy = BusinessDataServiceHelper.loadSingle(((DynamicObject) dy.get(FORMAT_PRE_CONFIG_ID)).getLong(ID_FIELD), CTS_ADDRESS_PRE_CONFIG);
            // 字段显示的情况下，才校验值。否则放弃该字段。国家比较特殊，格式中的国家是从地址组件字段中获取的，而不是默认刷新出来的字段
            if (showFieldIdSet.contains(addrPreConfigDy.getString(NUMBER)) || isCountryBaseData(addrPreConfigDy)) {
                if (dy.getBoolean(FORMAT_IS_INCLUDE)) {
                    Object value = null;
                    if (dataEntity instanceof DynamicObject) {
                        // 国家特殊，表单中加了国家字段，但是格式中的国家是从地址组件字段中获取的
                        if (!COUNTRY_ID.equals(addrPreConfigDy.getString(NUMBER))) {
                            value = ((DynamicObject) dataEntity).get(addrPreConfigDy.getString(NUMBER));
                        }
                    } else if (dataEntity instanceof Map) {
                        value = ((Map) dataEntity).get(addrPreConfigDy.getString(NUMBER));
                    } else {
                        throw new RuntimeException("dataEntity type must is Map or DynamicObject");
                    }
                    // Appends nothing for empty base data or blank text, so unfilled fields leave
                    // no prefix, suffix or separator.
                    sb.append(getFormatStr(addrPreConfigDy, dy, value, addrCountryId));
                }
            }
        }
        return sb.toString();
    }


    /**
     * 根据地址属性和地址模板获取地址文本
     */
    public static String getAddressFormatStr(Object dataEntity,
                                             Long addrConfigId, Long addrCountryId) {
        List<AddressFieldMetadata> structMetadataList = getAddressFieldMetas(addrConfigId, addrCountryId);
        return getFormatStr(structMetadataList, dataEntity, addrConfigId, addrCountryId);
    }

    /**
     * Chooses the rendering by pre-config type: "2" is base data (the country loaded by id, or any
     * other base data taken from value), "3" is a decimal, and anything else is treated as text,
     * so value must match that type for the casts to succeed.
     */
    private static String getFormatStr(DynamicObject addrPreConfigDy, DynamicObject dy, Object value,
                                       Long addrCountryId) {

        if (isBaseData(addrPreConfigDy)) {
            if (isCountryBaseData(addrPreConfigDy)) {
                return getCountryBaseDataFormatStr(dy, addrCountryId);
            } else {
                DynamicObject basedataDy = (DynamicObject) value;
                return getBasedataFormatStr(dy, basedataDy);
            }
        } else if ("3".equals(addrPreConfigDy.getString("type"))) {
            // 数字，显示8位小数
            BigDecimal contentVal = (BigDecimal) value;
            // Number format is fetched by a fixed id and then forced to exactly eight fraction
            // digits, e.g. 1.5 prints with the digits "1.50000000".
            FormatObject formatObject = InteServiceHelper.getFormat(494148073165990912L);
            formatObject.getNumberFormat().setMaximumFractionDigits(8);
            formatObject.getNumberFormat().setMinimumFractionDigits(8);
            String content = FormatFactory.get(FormatTypes.Number).getFormat(formatObject).format(contentVal);
            return getTextFormatStr(dy, content);
        } else {
            String content = (String) value;
            return getTextFormatStr(dy, content);
        }
    }

    /**
     * Renders the template for preview with each included format entry shown as its tag in angle
     * brackets instead of a value. Admin divisions deeper than the load level are skipped; struct
     * visibility flags are not consulted. The struct entry is matched to the format entry by the
     * primary key of their shared pre-config, and it supplies the user-defined tag.
     */
    public static String getPreviewFormatStr(DynamicObject addrConfigDy, Long addrCountryId) {

        DynamicObjectCollection structList = (DynamicObjectCollection) addrConfigDy.get(STRUCT_ENTRY_ENTITY);
        DynamicObjectCollection formatList = (DynamicObjectCollection) addrConfigDy.get(FORMAT_ENTRY_ENTITY);
        StringBuilder sb = new StringBuilder();
        for (DynamicObject format : formatList) {

            // The result depends only on the country and template, so each iteration gets the same
            // value, including any database query it runs.
            int loadMaxAdminLevel = calculateLoadAdminLevel(addrCountryId, addrConfigDy);
            DynamicObject preFieldConfigDy = BusinessDataServiceHelper.loadSingle(((DynamicObject) format.get(FORMAT_PRE_CONFIG_ID)).getLong(ID_FIELD), CTS_ADDRESS_PRE_CONFIG);
            if (isAdminDivisionBaseData(preFieldConfigDy)) {
                int adminlevel = preFieldConfigDy.getInt(ADMIN_LEVEL);
                if (adminlevel > loadMaxAdminLevel) {
                    continue;
                }
            }

            DynamicObject struct = null;
            for (DynamicObject structDy : structList) {
                if (((DynamicObject) format.get(FORMAT_PRE_CONFIG_ID)).getPkValue()
                        .equals(((DynamicObject) structDy.get(STRUCT_PRE_CONFIG_ID)).getPkValue())) {
                    struct = structDy;
                    break;
                }
            }
            // New-line flags apply here whether or not a value exists, so the preview shows every
            // configured break.
            if (format.getBoolean(FORMAT_IS_INCLUDE)) {
                if (format.getBoolean(FORMAT_IS_NEW_LINE)) {
                    sb.append(LINE_FEED);
                }
                String formatprefix = getFormatPrefix(format);
                sb.append(formatprefix);
                // The tag is wrapped in angle brackets, which the preview page escapes, so the
                // rendered preview shows <tag>. Unlike the real text, a line break is added even
                // though there is no value.
                sb.append("<");
                sb.append(getContent(struct, format, addrCountryId));
                sb.append(">");
                String formatsuffix = getFormatSuffix(format);
                sb.append(formatsuffix);
                if (format.getBoolean(FORMAT_CONTAIN_BLANK)) {
                    sb.append(SPACE_SEPARATOR);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Picks the label for a preview tag: country uses the pre-config name; an admin division uses
     * the country's level name, falling back to the pre-config name; other fields use the struct's
     * user tag, falling back to the pre-config name when no struct matched or the tag is blank.
     */
    private static String getContent(DynamicObject struct, DynamicObject format, Long addrCountryId) {
        DynamicObject preFieldConfigDy = BusinessDataServiceHelper.loadSingle(((DynamicObject) format.get(FORMAT_PRE_CONFIG_ID)).getLong(ID_FIELD), CTS_ADDRESS_PRE_CONFIG);
        String tag = "";
        if (isCountryBaseData(preFieldConfigDy)) {
            tag = preFieldConfigDy.getString(NAME);
        } else if (isAdminDivisionBaseData(preFieldConfigDy)) {
            tag = getAdminDivisionLevelName(addrCountryId, preFieldConfigDy);
            if (StringUtils.isBlank(tag)) {
                tag = preFieldConfigDy.getString(NAME);
            }
        } else if (struct == null || StringUtils.isBlank((tag = struct.getString(STRUCT_USER_DEFINE_TAG)))) {
            tag = preFieldConfigDy.getString(NAME);
        }
        return tag;
    }

    /**
     * Null base data yields an empty string with no break, prefix, suffix or blank. Otherwise the
     * text comes from the property named by the replacement attribute's columnname, or from the
     * record's name when no replacement attribute is set.
     */
    private static String getBasedataFormatStr(DynamicObject dy, DynamicObject basedataDy) {
        if (basedataDy == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if (dy.getBoolean(FORMAT_IS_NEW_LINE)) {
            sb.append(LINE_FEED);
        }
        String formatprefix = getFormatPrefix(dy);
        sb.append(formatprefix);
        Object replaceAttr = dy.get(FORMAT_REPLACEA_ATTR);
        String basedataStr;
        if (replaceAttr != null) {
            String attr = ((DynamicObject) replaceAttr).getString(COLUMN_NAME);
            basedataStr = basedataDy.getString(attr);
        } else {
            basedataStr = basedataDy.getString(NAME);
        }
        sb.append(basedataStr);
        String formatsuffix = getFormatSuffix(dy);
        sb.append(formatsuffix);
        if (dy.getBoolean(FORMAT_CONTAIN_BLANK)) {
            sb.append(SPACE_SEPARATOR);
        }
        return sb.toString();
    }

    /**
     * Same layout as getBasedataFormatStr, but the record is the country loaded by the given id;
     * if none loads, the part is empty.
     */
    private static String getCountryBaseDataFormatStr(DynamicObject dy, Long countryId) {
        DynamicObject countryDy = BusinessDataServiceHelper.loadSingle(countryId, BD_COUNTRY);
        if (countryDy == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if (dy.getBoolean(FORMAT_IS_NEW_LINE)) {
            sb.append(LINE_FEED);
        }
        String formatprefix = getFormatPrefix(dy);
        sb.append(formatprefix);
        Object replaceAttr = dy.get(FORMAT_REPLACEA_ATTR);
        String basedataStr;
        if (replaceAttr != null) {
            String attr = ((DynamicObject) replaceAttr).getString(COLUMN_NAME);
            basedataStr = countryDy.getString(attr);
        } else {
            basedataStr = countryDy.getString(NAME);
        }
        sb.append(basedataStr);
        String formatsuffix = getFormatSuffix(dy);
        sb.append(formatsuffix);
        if (dy.getBoolean(FORMAT_CONTAIN_BLANK)) {
            sb.append(SPACE_SEPARATOR);
        }
        return sb.toString();
    }

    /**
     * Blank content, including whitespace-only, produces an empty string, so an unfilled text
     * field adds no line break or separator.
     */
    private static String getTextFormatStr(DynamicObject dy, String content) {
        StringBuilder sb = new StringBuilder();
        if (!StringUtils.isBlank(content)) {
            if (dy.getBoolean(FORMAT_IS_NEW_LINE)) {
                sb.append(LINE_FEED);
            }
            String formatprefix = getFormatPrefix(dy);
            sb.append(formatprefix);
            sb.append(content);
            String formatsuffix = getFormatSuffix(dy);
            sb.append(formatsuffix);
            if (dy.getBoolean(FORMAT_CONTAIN_BLANK)) {
                sb.append(SPACE_SEPARATOR);
            }
        }
        return sb.toString();
    }

    /**
     * A whitespace-only prefix counts as blank and is dropped, e.g. " " gives ""; the same holds
     * for suffixes below.
     */
    private static String getFormatPrefix(DynamicObject dy) {
        String formatprefix = dy.getString(FORMAT_PREFIX);
        if (!StringUtils.isBlank(formatprefix)) {
            return formatprefix;
        }
        return "";
    }

    private static String getFormatSuffix(DynamicObject dy) {
        String formatsuffix = dy.getString(FORMAT_SUFFIX);
        if (!StringUtils.isBlank(formatsuffix)) {
            return formatsuffix;
        }
        return "";
    }

    /**
     * Returns an empty list when the form has no addrconfigid parameter; otherwise the
     * addrcountryid parameter must be present too, since it is parsed before the cache is checked.
     * A cached list for the page is returned without rebuilding. Config id -1 means preview: the
     * template comes serialized in Base64 in the address_config_preview_model parameter instead of
     * from the database. A freshly built list is cached as JSON when a page cache is supplied.
     */
    public static List<AddressFieldMetadata> buildAddressFieldMetas(FormShowParameter formShowParameter,
                                                                    IPageCache pageCache) {
        Object addrConfigIdObj = formShowParameter.getCustomParam(ADDR_CONFIG_ID);
        if (addrConfigIdObj == null) {
            return new ArrayList<>(CommonConstant.ARRAYLIST_INITIAL_CAPACITY);
        }
        Long addrConfigId = Long.valueOf(addrConfigIdObj.toString());
        Long addrCountryId = Long.valueOf(formShowParameter.getCustomParam(ADDR_COUNTRY_ID).toString());
        if (pageCache != null && pageCache.get(BUILD_ADDRESS_FIELD_METAS_CACHE) != null) {
            String str = pageCache.get(BUILD_ADDRESS_FIELD_METAS_CACHE);
            return SerializationUtils.fromJsonStringToList(str, AddressFieldMetadata.class);
        }
        DynamicObject addrConfigDy;
        if (addrConfigId == -1) {
            // 预览。配置数据来自表单参数
            addrConfigDy = (DynamicObject) SerializationUtils.deSerializeFromBase64((String) formShowParameter.getCustomParam("address_config_preview_model"));
        } else {
            addrConfigDy = BusinessDataServiceHelper.loadSingle(addrConfigId, CTS_ADDRESS_CONFIG);
        }
        List<AddressFieldMetadata> list = buildAddressFieldMetas(addrCountryId, addrConfigDy);
        if (pageCache != null) {
            pageCache.put(BUILD_ADDRESS_FIELD_METAS_CACHE, SerializationUtils.toJsonString(list));
        }
        return list;
    }

    /**
     * The step order matters: checkIsShow must collect the visible admin-division levels before
     * createLineWrapList, because handleAdminDivisionBaseData uses them to pick each division's
     * parent key. lineWrap runs last, since it reads the nextLine flags set during creation,
     * including any break handed on from a hidden division.
     */
    public static List<AddressFieldMetadata> buildAddressFieldMetas(Long addrCountryId, DynamicObject addrConfigDy) {
        DynamicObjectCollection addrSturctConfigColl = (DynamicObjectCollection) addrConfigDy.get(STRUCT_ENTRY_ENTITY);
        List<AddressFieldMetadata> list = new ArrayList<>();
        // 计算加载到哪级行政区域
        int loadMaxAdminLevel = calculateLoadAdminLevel(addrCountryId, addrConfigDy);
        // 已显示的行政区域级别,用以后续确定上级行政区域
        TreeSet<Integer> admindivisionLevelInfoSet = new TreeSet<>();
        // 筛选已显示的字段、并収到行政区域级别
        checkIsShow(addrSturctConfigColl, loadMaxAdminLevel, admindivisionLevelInfoSet);
        // 创建linewrapList的过程中发现部分行政区域被隐藏后，把部分的换行移动到下一个显示的行政区域上
        createLineWrapList(addrSturctConfigColl, loadMaxAdminLevel, addrCountryId, admindivisionLevelInfoSet,
                list);
        // 行级换行
        lineWrap(list);
        return list;
    }

    /**
     * Converts a JSON reply from a map API into address values using the SYSTEM_PRESET mapping
     * record. Each mapping concatenates the non-blank leaf values at its '&'-separated JSON paths,
     * e.g. "a.b&c" with a.b = X and c = Y gives "XY". Admin-division mappings look up a division
     * whose column, named by admindivisionnumber, equals that text, and store its id under
     * "admindivision", a later match replacing an earlier one. Other mappings are kept only when
     * non-blank and present in the template's visible fields. Any exception, including a missing
     * preset record, yields an empty map.
     */
    public static Map<String, Object> convertMapAddress(String result, Long addrContryId, Long addrConfigId) {
        Map<String, Object> addressMap = new HashMap<>();
        // 获取所有配置数据
        String selectProperties = "id,mapfieldmappingentry.id,mapfieldmappingentry.addressconfigfield,mapfieldmappingentry.maptipsfield,mapfieldmappingentry.admindivisionnumber";
        QFilter advanceAddressQFilter = new QFilter(NUMBER, "=", "SYSTEM_PRESET");
        DynamicObject advanceAddress = BusinessDataServiceHelper.loadSingleFromCache("cts_advance_address", selectProperties,
                advanceAddressQFilter.toArray());

        try {
            // 获取到当前api返回的所有数据
            ObjectMapper jackson = new ObjectMapper();
            JsonNode node = jackson.readTree(result);
            Map<String, String> resultMap = new HashMap<>();
            // Flattens the whole reply once so each mapping can fetch values by dotted path.
            jsonLeaf(resultMap, null, node);
            // 获取当前地址配置设置的所有字段
            DynamicObject addrConfigDy = BusinessDataServiceHelper.loadSingle(addrConfigId, CTS_ADDRESS_CONFIG);
            List<AddressFieldMetadata> fields = buildAddressFieldMetas(addrContryId, addrConfigDy);
            // Keys of the visible fields, used to drop mapped values the template does not show.
            Set<String> fieldKeys = fields.stream().map(AddressFieldMetadata::getFieldKey).collect(Collectors.toSet());
            // 通过maptipsfield(API提示字段)获取文本,放入Map中
            for (DynamicObject mapping : advanceAddress.getDynamicObjectCollection("mapfieldmappingentry")) {
                String mapTipsField = mapping.getString("maptipsfield");
                // Parts are joined with no separator, and a path missing from the reply simply
                // adds nothing.
                String[] split = mapTipsField.split("&");
                StringBuilder builder = new StringBuilder();
                for (String s : split) {
                    if (StringUtils.isNotBlank(resultMap.get(s))) {
                        builder.append(resultMap.get(s));
                    }
                }
                String addressConfigField = mapping.getString("addressconfigfield");
                // 行政区域进行反查
                if (addressConfigField.contains("admindivision")) {
                    String adminDivisionNumber = mapping.getString("admindivisionnumber");
                    QFilter admindivisionQFilter = new QFilter(adminDivisionNumber, "=", builder.toString());
                    DynamicObject adminDivision = BusinessDataServiceHelper.loadSingleFromCache(BD_ADMINDIVISION, "id,longnumber",
                            admindivisionQFilter.toArray());
                    if (adminDivision != null) {
                        addressMap.put("admindivision", adminDivision.getString(ID_FIELD));
                    }
                } else {
                    if (StringUtils.isNotBlank(builder.toString())) {
                        if (fieldKeys.contains(addressConfigField)) {
                            addressMap.put(addressConfigField, builder.toString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A partially filled map is discarded, so callers never receive a half-converted
            // address.
            addressMap = new HashMap<>();
        }
        return addressMap;
    }


    /**
     * Json解析叶子节点
     *
     * @param map    叶子节点的路径和值
     * @param name   当前的key名
     * @param object 当前的json
     */
    private static void jsonLeaf(Map<String, String> map, String name, JsonNode object) {
        //判断是否为叶子节点
        if (object.isValueNode()) {
            //叶子节点的值放入map中
            map.put(name, object.asText());
        }// 判断是否为节点
        if (object.isObject()) {
            //遍历当前节点的子节点
            Iterator<Map.Entry<String, JsonNode>> objects = object.fields();
            while (objects.hasNext()) {
                Map.Entry<String, JsonNode> node = objects.next();
                //定义当前节点的key名
                String newName = node.getKey();
                // A blank parent name means a top-level key, which is used without a leading dot.
                if (StringUtils.isNotBlank(name)) {
                    newName = name + "." + newName;
                }
                jsonLeaf(map, newName, node.getValue());
            }
        } //判断是否为集合
        if (object.isArray()) {
            for (int i = 0; i < object.size(); i++) {
                //当前key名
                jsonLeaf(map, name + "[" + i + "]", object.get(i));
            }
        }
    }

    /**
     * 收集已显示且不超过加载级别的行政区域级别
     *
     * @param addrSturctConfigColl 结构项集合
     */
    private static void checkIsShow(DynamicObjectCollection addrSturctConfigColl, int loadMaxAdminLevel,
                                                    TreeSet<Integer> admindivisionLevelInfoSet) {
        // For each visible struct entry whose pre-config adminlevel does not exceed the load
        // level, records that level if the pre-config is an admin division; the set then holds
        // only levels the form will show. Entries whose pre-config cannot be loaded are ignored.
        for (DynamicObject addrStructConfigDy : addrSturctConfigColl) {
            Map<Object, DynamicObject> dyMap = BusinessDataServiceHelper.loadFromCache(
                    new Long[]{((DynamicObject) addrStructConfigDy.get(STRUCT_PRE_CONFIG_ID)).getLong(ID_FIELD)},
                    CTS_ADDRESS_PRE_CONFIG);
            if (dyMap != null && dyMap.size() > 0) {
                DynamicObject preFieldConfigDy = (DynamicObject) dyMap
                        .values()
                        .toArray()[0];
                String isshow = addrStructConfigDy.getString(STRUCT_IS_SHOW);
                if (!isshow.equals(TRUE)) {
                    continue;
                }
                int adminlevel = preFieldConfigDy.getInt(ADMIN_LEVEL);
                if (adminlevel > loadMaxAdminLevel) {
                    continue;
                }
                if (isAdminDivisionBaseData(preFieldConfigDy)) {
                    admindivisionLevelInfoSet.add(adminlevel);
                }
            }
        }
    }

    /**
     * @param addrSturctConfigColl      结构项集合
     * @param loadMaxAdminLevel         加载到的最大行政区域级别
     * @param admindivisionLevelInfoSet 已显示的行政区域级别
     * @param list                      生成的字段元数据
     */
    private static void createLineWrapList(DynamicObjectCollection addrSturctConfigColl, int loadMaxAdminLevel,
                                           Long addrCountryId, TreeSet<Integer> admindivisionLevelInfoSet, List<AddressFieldMetadata> list) {
        // Set when a division hidden by the load level carried a break, so the break can be handed
        // to a shown division after the loop.
        boolean hideAdminDivisionHasNextLine = false;
        // Walks struct entries in configured order, so the resulting list keeps the template's
        // field order; hidden entries and divisions deeper than the load level produce no
        // metadata.
        for (DynamicObject addrStructConfigDy : addrSturctConfigColl) {
            DynamicObject preFieldConfigDy = BusinessDataServiceHelper.loadSingleFromCache(
                    ((DynamicObject) addrStructConfigDy.get(STRUCT_PRE_CONFIG_ID)).getLong(ID_FIELD), CTS_ADDRESS_PRE_CONFIG);
            String isshow = addrStructConfigDy.getString(STRUCT_IS_SHOW);
            if (!isshow.equals(TRUE)) {
                continue;
            }
            if (isAdminDivisionBaseData(preFieldConfigDy)) {
                // 超过加载级别的行政区域隐藏
                int adminlevel = preFieldConfigDy.getInt(ADMIN_LEVEL);
                if (adminlevel > loadMaxAdminLevel) {
                    // 此处隐藏的字段需要手动加上换行给父级节点
                    if (addrStructConfigDy.getBoolean(STRUCT_IS_NEW_LINE)) {
                        hideAdminDivisionHasNextLine = true;
                    }
                    continue;
                }
            }
            AddressFieldMetadata addressFieldMetadata = new AddressFieldMetadata();
            addressFieldMetadata.setMustInput((Boolean) addrStructConfigDy.get(STRUCT_IS_REQUIRED));
            addressFieldMetadata.setNextLine((Boolean) addrStructConfigDy.get(STRUCT_IS_NEW_LINE));
            if (isAdminDivisionBaseData(preFieldConfigDy)) {
                String tag = getAdminDivisionLevelName(addrCountryId, preFieldConfigDy);
                if (StringUtils.isBlank(tag)) {
                    tag = preFieldConfigDy.getString(NAME);
                }
                addressFieldMetadata.setFieldName(tag);
            } else {
                String tag = addrStructConfigDy.getString(STRUCT_USER_DEFINE_TAG);
                if (StringUtils.isBlank(tag)) {
                    tag = preFieldConfigDy.getString(NAME);
                }
                addressFieldMetadata.setFieldName(tag);
            }
            // An unrecognised length code falls back to SHORT.
            AddressFieldLengthEnum lengthEnum = AddressFieldLengthEnum.SHORT;
            String length = addrStructConfigDy.getString(STRUCT_LENGTH_SPEC);
            if (length.equals(LENGTH_SHORT)) {
                lengthEnum = AddressFieldLengthEnum.SHORT;
            } else if (length.equals(LENGTH_MEDIUM)) {
                lengthEnum = AddressFieldLengthEnum.MEDIUM;
            } else if (length.equals(LENGTH_LONG)) {
                lengthEnum = AddressFieldLengthEnum.LONG;
            }
            addressFieldMetadata.setFieldLength(lengthEnum);
            addressFieldMetadata.setFieldKey(preFieldConfigDy.getString(NUMBER));
            AddressFiledTypeEnum fieldType = AddressFiledTypeEnum.TEXT;

            // Only admin divisions become BASEDATA fields with parent links and filters; other
            // base data such as the country keep the TEXT type but still record their base entity
            // id.
            if (isBaseData(preFieldConfigDy)) {
                if (isAdminDivisionBaseData(preFieldConfigDy)) {
                    // 行政区域信息
                    fieldType = AddressFiledTypeEnum.BASEDATA;
                    handleAdminDivisionBaseData(preFieldConfigDy, addressFieldMetadata, admindivisionLevelInfoSet);
                }
                addressFieldMetadata.setBaseDataEntityId(preFieldConfigDy.getString(BASE_TYPE));
            } else if ("3".equals(preFieldConfigDy.getString("type"))) {
                fieldType = AddressFiledTypeEnum.DECIMAL;
            }
            addressFieldMetadata.setFieldType(fieldType);
            list.add(addressFieldMetadata);
        }
        // 隐藏的行政区域带有换行时，其换行需要转交给最后一个显示的行政区域
        if (hideAdminDivisionHasNextLine) {
            // Keeps metas whose admin level is positive, which handleAdminDivisionBaseData sets,
            // and sorts them by level; the last one has the highest level number, and it receives
            // the break unless it already has one. Example: load level 2 with a flagged level-3
            // division gives the level-2 field a new line.
            List<AddressFieldMetadata> adminDivisionList = list.stream()
                    .filter(meta -> meta.getAdminDivisionLevel() > 0)
                    .sorted(Comparator.comparingInt(AddressFieldMetadata::getAdminDivisionLevel))
                    .collect(Collectors.toList());
            if (adminDivisionList.size() > 0 && !adminDivisionList.get(adminDivisionList.size() - 1)
                    .getNextLine()) {
                adminDivisionList.get(adminDivisionList.size() - 1)
                        .setNextLine(Boolean.TRUE);
            }
        }
    }

    /**
     * Links a division field to its parent field key: the nearest lower visible level among those
     * collected by checkIsShow, or "country" when none is lower. Example: visible levels {1, 3}
     * give level 3 the key "admindivisionid1" and level 1 the key "country". Its query filter
     * restricts choices to its own level.
     */
    private static void handleAdminDivisionBaseData(DynamicObject preFieldConfigDy,
                                                    AddressFieldMetadata addressFieldMetadata,
                                                    TreeSet<Integer> admindivisionLevelInfoSet) {
        Integer level = preFieldConfigDy.getInt(ADMIN_LEVEL);
        // 当前行政区域的过滤条件
        QFilter qFilter = new QFilter(LEVEL, "=", level);
        Integer priviousLevel = admindivisionLevelInfoSet.lower(level);
        if (priviousLevel != null) {
            String previousKey = ADMINDIVISION_ID + priviousLevel;
            addressFieldMetadata.setPriviousKey(previousKey);
        } else {
            addressFieldMetadata.setPriviousKey(COUNTRY);
        }
        addressFieldMetadata.setAdminDivisionLevel(level);
        addressFieldMetadata.setqFilters(Collections.singletonList(qFilter));
    }

    /**
     * Packs fields into rows three units wide, with SHORT = 1, MEDIUM = 2 and LONG = 3. An
     * explicit break starts a new row holding that field; otherwise a field joins the current row
     * if it fits or is forced onto a new one. Example: MEDIUM, MEDIUM, SHORT, LONG: 2; 2+2 > 3
     * breaks, row is 2; 2+1 = 3 fits; 3+3 > 3 breaks before LONG.
     */
    private static void lineWrap(List<AddressFieldMetadata> addressFields) {
        int lineMaxlength = 0;
        for (AddressFieldMetadata metadata : addressFields) {
            int fieldLength = 1;
            if (AddressFieldLengthEnum.LONG == metadata.getFieldLength()) {
                fieldLength = 3;
            } else if (AddressFieldLengthEnum.MEDIUM == metadata.getFieldLength()) {
                fieldLength = 2;
            }
            if (metadata.getNextLine()) {
                lineMaxlength = fieldLength;
                continue;
            }
            if (lineMaxlength + fieldLength <= 3) {
                lineMaxlength += fieldLength;
                continue;
            } else {
                lineMaxlength = fieldLength;
                metadata.setNextLine(Boolean.TRUE);
            }
        }
    }

    /**
     * Uses the name of the first enabled level record for this country and level; with none it
     * falls back to the pre-config name.
     */
    private static String getAdminDivisionLevelName(Long addrCountryId, DynamicObject preFieldConfigDy) {
        int adminlevel = preFieldConfigDy.getInt(ADMIN_LEVEL);
        QFilter enableFilter = new QFilter(ENABLE, "=", "1");
        QFilter countryFilter = new QFilter(COUNTRY, "=", addrCountryId);
        QFilter levelFilter = new QFilter(LEVEL, "=", adminlevel);
        DynamicObject[] adminLevelDyArray = BusinessDataServiceHelper.load(BD_ADMINDIVISIONLEVEL,
                "name,country,level,enable", new QFilter[]{enableFilter, countryFilter, levelFilter});
        if (adminLevelDyArray.length > 0) {
            return adminLevelDyArray[0].getString(NAME);
        }
        return preFieldConfigDy.getString(NAME);
    }

    /**
     * Gives the deepest admin level to load. It returns 0 when the inclusion flag is null or
     * false, or no level is chosen. The chosen level is capped at the highest enabled level for
     * the country. Example: chosen 4 with a country maximum of 3 gives 3. A country with no
     * enabled levels gives 0. A non-numeric level makes parseInt throw.
     */
    private static int calculateLoadAdminLevel(Long countryId, DynamicObject addrConfigDy) {
        int loadAdminLevel = 0;
        Boolean isContainAdmin = addrConfigDy.getBoolean(IS_CONTAIN_ADMIN);
        String adminLevel = addrConfigDy.getString(ADMIN_LEVEL);
        if (isContainAdmin != null && isContainAdmin && !StringUtils.isBlank(adminLevel)) {
            int adminDivisionCountryMaxLevel = 0;
            // 获取行政区域国家所有可用级别
            String sql = "SELECT fid,flevel FROM t_bd_admindivisionlevel WHERE fenable = '1' AND fcountryid = ?";
            List<Map<String, Object>> adminLevelList = new ArrayList<>();
            DB.query(DBRoute.basedata, sql, new Object[]{countryId}, rs -> {
                while (rs.next()) {
                    Map<String, Object> map = new HashMap<>();
                    map.put(ID_FIELD, rs.getLong("FID"));
                    map.put(LEVEL, rs.getInt("FLEVEL"));
                    adminLevelList.add(map);
                }
                return adminLevelList;
            });
            for (Map<String, Object> map : adminLevelList) {
                Integer level = (Integer) map.get(LEVEL);
                adminDivisionCountryMaxLevel = Math.max(adminDivisionCountryMaxLevel, level);
            }
            // Parsed only after the blank check above, so an empty level never reaches parseInt.
            int selectedAdminLevel = Integer.parseInt(adminLevel);
            if (selectedAdminLevel > adminDivisionCountryMaxLevel) {
                // 由于用户选择了包含行政区域级别，且该级别大于当前国家的最大级别。则以当前国家最大级别为准
                loadAdminLevel = adminDivisionCountryMaxLevel;
            } else {
                loadAdminLevel = selectedAdminLevel;
            }
        }
        return loadAdminLevel;
    }

    /**
     * Pre-config type "2" marks base-data fields; the admin-division and country checks below
     * build on it.
     */
    private static boolean isBaseData(DynamicObject preFieldConfigDy) {
        String type = preFieldConfigDy.getString("type");
        if ("2".equals(type)) {
            return true;
        }
        return false;
    }

    private static boolean isAdminDivisionBaseData(DynamicObject preFieldConfigDy) {
        if (isBaseData(preFieldConfigDy) && BD_ADMINDIVISON.equals(preFieldConfigDy.getString(BASE_TYPE))) {
            return true;
        }
        return false;
    }

    private static boolean isCountryBaseData(DynamicObject preFieldConfigDy) {
        if (isBaseData(preFieldConfigDy) && BD_COUNTRY.equals(preFieldConfigDy.getString(BASE_TYPE))) {
            return true;
        }
        return false;
    }

    /**
     * Lists every pre-config as id, number and name maps ordered by FSEQ ascending; passing null
     * as the filter places no restriction.
     */
    public static List<Map<String, Object>> getPreConfigList() {
        DynamicObjectCollection dycoll = QueryServiceHelper.query(CTS_ADDRESS_PRE_CONFIG, SELECT_FIELDS, null,
                "FSEQ ASC");
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject dy : dycoll) {
            Map<String, Object> map = new HashMap<>();
            map.put(ID_FIELD, dy.getLong(ID_FIELD));
            map.put(NUMBER, dy.getString(NUMBER));
            map.put(NAME, dy.getString(NAME));
            list.add(map);
        }
        return list;
    }


    /**
     * 根据预置配置ID查找数据
     */
    public static DynamicObject getPreConfigById(Long id) {
        QFilter[] qFilters = {new QFilter(ID_FIELD, "=", id)};
        String selectField = "type, basetype";
        return QueryServiceHelper.queryOne(CTS_ADDRESS_PRE_CONFIG, selectField, qFilters);
    }

    /**
     * 获取所有国家和行政区域基础资料的预置配置Id
     */
    public static List<String> getCountryAndAdminPreConfigIds() {
        QFilter[] qFilters = {new QFilter("type", "=", '2'),
                new QFilter(BASE_TYPE, "in", Arrays.asList(BD_COUNTRY, BD_ADMINDIVISON))};
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(CTS_ADDRESS_PRE_CONFIG, ID_FIELD, qFilters);
        return dynamicObjects.stream().map(e -> e.getString(ID_FIELD)).collect(Collectors.toList());
    }


    /**
     * Matches numbers starting with admindivisionid, the same prefix that
     * handleAdminDivisionBaseData joins with a level to build parent keys.
     */
    public static List<Map<String, Object>> getAdminLevelPreConfigList() {
        List<Map<String, Object>> list = new ArrayList<>();
        QFilter qFilter = new QFilter(NUMBER, "like", ADMINDIVISION_ID + "%");
        DynamicObjectCollection dys = QueryServiceHelper.query(CTS_ADDRESS_PRE_CONFIG, SELECT_FIELDS,
                new QFilter[]{qFilter});
        for (DynamicObject dy : dys) {
            Map<String, Object> map = new HashMap<>();
            map.put(ID_FIELD, dy.getLong(ID_FIELD));
            map.put(NUMBER, dy.getString(NUMBER));
            map.put(NAME, dy.getString(NAME));
            list.add(map);
        }
        return list;
    }

    /**
     * @param countryIds 国家id列表
     * @Description:从行政区域级别表中获取所选国家的最高级别
     */
    public static int getMaxAdminLevelByCountryIds(List countryIds) {
        if (CollectionUtils.isEmpty(countryIds)) {
            return 0;
        }
        String placeholders = String.join(",", Collections.nCopies(countryIds.size(), "?"));
        String sql = String.format("SELECT MAX(FLEVEL) maxLevel FROM T_BD_ADMINDIVISIONLEVEL WHERE FENABLE = '1' AND FCOUNTRYID IN (%s)", placeholders);
        List<Integer> res = new ArrayList<>(CommonConstant.ARRAYLIST_INITIAL_CAPACITY);
        DB.query(DBRoute.basedata, sql, countryIds.toArray(), rs -> {
            while (rs.next()) {
                res.add(rs.getInt(MAX_LEVEL));
            }
            return res;
        });
        if (!CollectionUtils.isEmpty(res)) {
            return res.get(0);
        }
        return 0;
    }

    /**
     * @param adminId    行政区域id
     * @param adminLevel 行政区域级别
     * @param targetLevel 需要获取的目标行政区域级别
     * @Description: 获取行政区域下一定级别数据
     */
    public static List<Long> getChildIdListByAdminDivisonIdAndLevel(long adminId, int adminLevel, int targetLevel) {
        List<Long> idList = new ArrayList<>();
        idList.add(adminId);
        for (int i = adminLevel + 1; i <= targetLevel; i++) {
            QFilter qFilter = new QFilter(LEVEL, "=", i)
                    .and(new QFilter(PARENT, "in", idList));
            DynamicObject[] dyArray = BusinessDataServiceHelper.loadFromCache(BD_ADMINDIVISION, ID_FIELD, qFilter.toArray()).values().toArray(new DynamicObject[0]);
            if (dyArray.length == 0) {
                return new ArrayList<>();
            }
            // Ids found at this level become the parents searched at the next level.
            idList = new ArrayList<>(16);
            for (DynamicObject dy : dyArray) {
                idList.add(dy.getLong((ID_FIELD)));
            }
        }
        return idList;
    }

}

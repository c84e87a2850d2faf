/*
 * Validates each row of an address import before it is saved, then fills in the address code and
 * display name. The import is forced into batches of one row, so beforeSave works only on the
 * first entry of the list. Each rejection removes that row from the list, logs a failure at its
 * start index and makes beforeSave return. Checks run in a fixed order: only new records are
 * allowed; the code must be unused or is generated; country and address format must be given and
 * exist; each field is checked against the format's show and required flags, length limits and the
 * administrative-division hierarchy; and longitude and latitude must parse as numbers. A row that
 * passes gets its name built by AddressUtil from a map of its field values.
 */
package kd.bos.address.plugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.address.util.AddressUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 地址导入插件
 */
public class AddressImportPlugin extends BatchImportPlugin {
    private static final Log log = LogFactory.getLog(AddressImportPlugin.class);
    private static final String NUMBER = "number";
    private static final String ENABLE = "enable";
    private static final String COUNTRY = "country";
    private static final String LEVEL = "level";

    private static final String CONFIG_ID = "configid";
    private static final String COUNTRY_ID = "countryid";
    private static final String STRUCT_ISSHOW = "structisshow";
    private static final String STRUCT_PRECONFIGID = "structpreconfigid";
    private static final String STRUCT_ENTRY_ENTITY = "structentryentity";
    private static final String CTS_ADDRESSCONFIG = "cts_addressconfig";
    private static final String STRUCT_ISREQUIRED = "structisrequired";

    //详细地址
    private static final String STREET1 = "street1";
    private static final String STREET2 = "street2";
    private static final String HOUSENUM = "housenum";
    private static final String HOUSENUM2 = "housenum2";
    private static final String BUILDING = "building";
    private static final String FLOOR = "floor";
    private static final String ROOMNUM = "roomnum";
    private static final String POBOX = "pobox";
    //地址行、邮编
    private static final String ADDRESS1 = "address1";
    private static final String ADDRESS2 = "address2";
    private static final String ADDRESS3 = "address3";
    private static final String ADDRESS4 = "address4";
    private static final String ADDRESS5 = "address5";
    private static final String POSTCODE1 = "postcode1";
    private static final String POSTCODE2 = "postcode2";
    private static final String POSTCODE3 = "postcode3";
    private static final String POSTCODEEXT = "postcodeext";

    private static final String ADMINDIVISION1 = "admindivisionid1";
    private static final String ADMINDIVISION2 = "admindivisionid2";
    private static final String ADMINDIVISION3 = "admindivisionid3";
    private static final String ADMINDIVISION4 = "admindivisionid4";
    private static final String ADMINDIVISION5 = "admindivisionid5";
    private static final String ADMINDIVISION6 = "admindivisionid6";
    //gis信息
    private static final String LONGITUDE = "longitude";
    private static final String LATITUDE = "latitude";


    private static final String CTS_ADDRESS = "cts_address";
    private static final String BD_COUNTRY = "bd_country";
    private static final String BD_ADMINDIVISION = "bd_admindivision";

    /**
     * Order matters: the first six entries are the administrative-division fields for levels 1 to
     * 6. checkAdvsShowAndRequired treats an index below 6 as a division whose level is the index
     * plus one, and every later entry as a plain text field.
     */
    private static final List<String> fields = new ArrayList<>(15);
    /**
     * Maximum character lengths for the text fields, checked by checkAdvsShowAndRequired for
     * required fields only. Postcodes allow 10 characters and the rest allow 255. Every text entry
     * of fields has a key here, so the length lookup for those entries finds a value.
     */
    protected static final Map<String, Long> fieldLength = new HashMap<>(16);

    static {
        fields.add(ADMINDIVISION1);
        fields.add(ADMINDIVISION2);
        fields.add(ADMINDIVISION3);
        fields.add(ADMINDIVISION4);
        fields.add(ADMINDIVISION5);
        fields.add(ADMINDIVISION6);
        fields.add(STREET1);
        fields.add(STREET2);
        fields.add(HOUSENUM);
        fields.add(HOUSENUM2);
        fields.add(BUILDING);
        fields.add(FLOOR);
        fields.add(ROOMNUM);
        fields.add(POSTCODE1);
        fields.add(POSTCODE2);
        fields.add(POSTCODE3);
        fields.add(POSTCODEEXT);
        fields.add(POBOX);
        fields.add(ADDRESS1);
        fields.add(ADDRESS2);
        fields.add(ADDRESS3);
        fields.add(ADDRESS4);
        fields.add(ADDRESS5);

        fieldLength.put(ADDRESS1, 255L);
        fieldLength.put(ADDRESS2, 255L);
        fieldLength.put(ADDRESS3, 255L);
        fieldLength.put(ADDRESS4, 255L);
        fieldLength.put(ADDRESS5, 255L);
        fieldLength.put(POBOX, 255L);
        fieldLength.put(STREET1, 255L);
        fieldLength.put(STREET2, 255L);
        fieldLength.put(HOUSENUM, 255L);
        fieldLength.put(HOUSENUM2, 255L);
        fieldLength.put(BUILDING, 255L);
        fieldLength.put(ROOMNUM, 255L);
        fieldLength.put(FLOOR, 255L);
        fieldLength.put(POSTCODE1, 10L);
        fieldLength.put(POSTCODE2, 10L);
        fieldLength.put(POSTCODE3, 10L);
        fieldLength.put(POSTCODEEXT, 10L);
    }

    /**
     * Runs once per batch, which is a single row here. The row's JSON is edited in place, so the
     * generated code and the built name end up in what the import saves.
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        Map<String, Object> option = ctx.getOption();
        // 每批只导入一条数据
        ImportBillData billData = billdatas.get(0);
        JSONObject jsonObject = billData.getData();
        int startIndex = billData.getStartIndex();
        // Only the import type "new" passes. Any other value, including a missing option, rejects
        // the row, so existing addresses cannot be edited or upserted through this import.
        Object importtype = option.get("importtype");
        //如果不是新增则禁止编辑
        if (!"new".equals(importtype)) {
            billdatas.remove(0);
            logger.fail().log(startIndex, ResManager.loadKDString("禁止对数据进行编辑或编辑并新增操作", "AddressImportPlugin_0", "bos-address-formplugin"));
            return;
        }
        // The code check needs neither country nor format. A generated code is written into the
        // JSON here, so it is already present if the later checks pass.
        if (!checkAddressNumber(billdatas, jsonObject, startIndex, logger)) {
            return;
        }

        // This must run before the structure check and the lookups below, because those read the
        // country and format numbers and use the loaded records without null checks; this check
        // has already made sure both are given and exist.
        if (!checkMustInputNumber(billdatas, jsonObject, startIndex, logger)) {
            return;
        }
        if (!checkAdvsShowAndRequired(billdatas, jsonObject, startIndex, logger)) {
            return;
        }
        // 字段类型校验
        if (checkFieldFormat(billdatas)) {
            // checkFieldFormat returns true when the row is invalid, so true means reject here.
            billdatas.remove(0);
            logger.fail().log(startIndex, ResManager.loadKDString("经度或纬度不是数字", "AddressImportPlugin_17", "bos-address-formplugin"));
            return;
        }

        // Built only after every check has passed, so the division lookups inside createNameMap
        // find records that were already validated.
        Map<String, Object> nameMap = createNameMap(jsonObject);
        // 获取地址格式
        String configNum = jsonObject.getJSONObject(CONFIG_ID).getString(NUMBER);
        // The cached lookups are used without null checks because checkMustInputNumber confirmed
        // both numbers. The primary keys go through toString into Long for AddressUtil.
        Object configId = BusinessDataServiceHelper.loadSingleFromCache(CTS_ADDRESSCONFIG, new QFilter(NUMBER, "=", configNum).toArray()).getPkValue();
        String countryNum = jsonObject.getJSONObject(COUNTRY_ID).getString(NUMBER);
        Object countryId = BusinessDataServiceHelper.loadSingleFromCache(BD_COUNTRY, new QFilter(NUMBER, "=", countryNum).toArray()).getPkValue();
        String addressFormatStr = AddressUtil.getAddressFormatStr(nameMap, Long.valueOf(configId.toString()), Long.valueOf(countryId.toString()));
        // Overwrites any name supplied in the import file with the formatted address.
        jsonObject.put("name", addressFormatStr);
    }

    /**
     * Collects the row's values under their field keys for AddressUtil. Text fields are stored as
     * strings, or null when the column is absent. Coordinates are stored as BigDecimal. Each
     * filled division is stored as the bd_admindivision record found by its number.
     */
    private Map<String, Object> createNameMap(JSONObject jsonObject) {
        Map<String, Object> nameMap = new HashMap<>(32);
        nameMap.put(ADDRESS1, jsonObject.getString(ADDRESS1));
        nameMap.put(ADDRESS2, jsonObject.getString(ADDRESS2));
        nameMap.put(ADDRESS3, jsonObject.getString(ADDRESS3));
        nameMap.put(ADDRESS4, jsonObject.getString(ADDRESS4));
        nameMap.put(ADDRESS5, jsonObject.getString(ADDRESS5));

        nameMap.put(STREET1, jsonObject.getString(STREET1));
        nameMap.put(STREET2, jsonObject.getString(STREET2));
        nameMap.put(POBOX, jsonObject.getString(POBOX));

        nameMap.put(POSTCODE1, jsonObject.getString(POSTCODE1));
        nameMap.put(POSTCODE2, jsonObject.getString(POSTCODE2));
        nameMap.put(POSTCODE3, jsonObject.getString(POSTCODE3));
        nameMap.put(POSTCODEEXT, jsonObject.getString(POSTCODEEXT));

        nameMap.put(ROOMNUM, jsonObject.getString(ROOMNUM));
        nameMap.put(HOUSENUM, jsonObject.getString(HOUSENUM));
        nameMap.put(HOUSENUM2, jsonObject.getString(HOUSENUM2));
        nameMap.put(FLOOR, jsonObject.getString(FLOOR));
        nameMap.put(BUILDING, jsonObject.getString(BUILDING));
        //经度、纬度
        nameMap.put(LONGITUDE, Optional.ofNullable(jsonObject.getBigDecimal(LONGITUDE)).orElse(BigDecimal.ZERO));
        nameMap.put(LATITUDE, Optional.ofNullable(jsonObject.getBigDecimal(LATITUDE)).orElse(BigDecimal.ZERO));
        //行政区划
        JSONObject admin1 = jsonObject.getJSONObject(ADMINDIVISION1);
        JSONObject admin2 = jsonObject.getJSONObject(ADMINDIVISION2);
        JSONObject admin3 = jsonObject.getJSONObject(ADMINDIVISION3);
        JSONObject admin4 = jsonObject.getJSONObject(ADMINDIVISION4);
        JSONObject admin5 = jsonObject.getJSONObject(ADMINDIVISION5);
        JSONObject admin6 = jsonObject.getJSONObject(ADMINDIVISION6);
        Set<String> numbers = new HashSet<>(16);

        // These lookups match on the number alone, without country or level. The country and level
        // were checked in checkAdmindivision for every filled division, since a filled division
        // that the format hides was rejected earlier.
        if (admin1 != null) {
            nameMap.put(ADMINDIVISION1, BusinessDataServiceHelper.loadSingleFromCache(BD_ADMINDIVISION, new QFilter(NUMBER, "=", admin1.getString(NUMBER)).toArray()));
        }
        if (admin2 != null) {
            numbers.add(admin2.getString(NUMBER));
            nameMap.put(ADMINDIVISION2, BusinessDataServiceHelper.loadSingleFromCache(BD_ADMINDIVISION, new QFilter(NUMBER, "=", admin2.getString(NUMBER)).toArray()));
        }
        if (admin3 != null) {
            numbers.add(admin3.getString(NUMBER));
            nameMap.put(ADMINDIVISION3, BusinessDataServiceHelper.loadSingleFromCache(BD_ADMINDIVISION, new QFilter(NUMBER, "=", admin3.getString(NUMBER)).toArray()));
        }
        if (admin4 != null) {
            numbers.add(admin4.getString(NUMBER));
            nameMap.put(ADMINDIVISION4, BusinessDataServiceHelper.loadSingleFromCache(BD_ADMINDIVISION, new QFilter(NUMBER, "=", admin4.getString(NUMBER)).toArray()));
        }
        if (admin5 != null) {
            numbers.add(admin5.getString(NUMBER));
            nameMap.put(ADMINDIVISION5, BusinessDataServiceHelper.loadSingleFromCache(BD_ADMINDIVISION, new QFilter(NUMBER, "=", admin5.getString(NUMBER)).toArray()));
        }
        if (admin6 != null) {
            numbers.add(admin6.getString(NUMBER));
            nameMap.put(ADMINDIVISION6, BusinessDataServiceHelper.loadSingleFromCache(BD_ADMINDIVISION, new QFilter(NUMBER, "=", admin6.getString(NUMBER)).toArray()));
        }
        return nameMap;
    }

    /**
     * Returns true when the row is invalid. A NumberFormatException from either getBigDecimal call
     * counts as failure, while an absent value raises nothing and passes.
     */
    private boolean checkFieldFormat(List<ImportBillData> billDataList) {
        ImportBillData billData = billDataList.get(0);
        JSONObject jsonObject = billData.getData();
        try {
            jsonObject.getBigDecimal(LONGITUDE);
            jsonObject.getBigDecimal(LATITUDE);
        } catch (NumberFormatException exception) {
            return true;
        }
        return false;
    }

    /**
     * A given code must not match any existing cts_address, or the row is rejected. A blank code
     * is replaced by one from the cts_address code rule and written back into the JSON, so the
     * saved record carries it.
     */
    private Boolean checkAddressNumber(List<ImportBillData> billdatas, JSONObject jsonObject, int startIndex, ImportLogger logger) {
        String number = jsonObject.getString(NUMBER);
        if (StringUtils.isNotEmpty(number)) {
            // The select list is empty because only whether any record comes back matters.
            DynamicObject[] addresses = BusinessDataServiceHelper.load(CTS_ADDRESS, "", new QFilter(NUMBER, "=", number).toArray());
            if (addresses != null && addresses.length != 0) {
                billdatas.remove(0);
                logger.fail().log(startIndex, String.format(ResManager.loadKDString("%s地址编码已存在", "AddressImportPlugin_1", "bos-address-formplugin"), number));
                return Boolean.FALSE;
            }
        } else {
            //按编码规则生成编码
            number = CodeRuleServiceHelper.getNumber(CTS_ADDRESS, BusinessDataServiceHelper.newDynamicObject(CTS_ADDRESS), null);
            jsonObject.put(NUMBER, number);
        }
        return Boolean.TRUE;
    }

    /**
     * Checks in this order: country number given, country exists, format number given, format
     * exists. The first failure removes the row and returns FALSE. The country lookup here does
     * not filter on the enable flag.
     */
    private Boolean checkMustInputNumber(List<ImportBillData> billdatas, JSONObject jsonObject, int startIndex, ImportLogger logger) {
        JSONObject config = jsonObject.getJSONObject(CONFIG_ID);

        JSONObject country = jsonObject.getJSONObject(COUNTRY_ID);

        if (country == null || StringUtils.isBlank(country.getString(NUMBER))) {
            billdatas.remove(0);
            logger.fail().log(startIndex, ResManager.loadKDString("国家或地区.编码必填", "AddressImportPlugin_2", "bos-address-formplugin"));
            return Boolean.FALSE;
        } else {
            String countryNumber = country.getString(NUMBER);
            //获取对象
            QFilter qFilter = new QFilter(NUMBER, "=", countryNumber);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(BD_COUNTRY, "", qFilter.toArray());
            if (dynamicObject == null) {
                billdatas.remove(0);
                logger.fail().log(startIndex, ResManager.loadKDString("国家或地区.编码未定义", "AddressImportPlugin_3", "bos-address-formplugin"));
                return Boolean.FALSE;
            } else if (config == null || StringUtils.isBlank(config.getString(NUMBER))) {
                billdatas.remove(0);
                logger.fail().log(startIndex, ResManager.loadKDString("地址格式.编码必填", "AddressImportPlugin_4", "bos-address-formplugin"));
                return Boolean.FALSE;
            } else {
                String configNumber = config.getString(NUMBER);
                //获取对象
                qFilter = new QFilter(NUMBER, "=", configNumber);
                dynamicObject = BusinessDataServiceHelper.loadSingle(CTS_ADDRESSCONFIG, "", qFilter.toArray());
                if (dynamicObject == null) {
                    billdatas.remove(0);
                    logger.fail().log(startIndex, ResManager.loadKDString("地址格式.编码未定义", "AddressImportPlugin_5", "bos-address-formplugin"));
                    return Boolean.FALSE;
                } else {
                    return Boolean.TRUE;
                }
            }
        }
    }

    /**
     * Loads the format's structure entries into show and required maps, then walks fields in
     * order. A value given for a hidden field is rejected, and so is a blank shown required field.
     * Required text over its length limit is rejected. Each filled, shown division must exist at
     * its level in the country and sit under the previous filled one.
     */
    private Boolean checkAdvsShowAndRequired(List<ImportBillData> billdatas, JSONObject jsonObject, int startIndex, ImportLogger logger) {
        String configNumber = jsonObject.getJSONObject(CONFIG_ID).getString(NUMBER);
        //获取对象
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(CTS_ADDRESSCONFIG, "structisshow,structisrequired,country,structpreconfigid,structisshow,structisrequired", new QFilter(NUMBER, "=", configNumber).toArray());
        //获取分录
        DynamicObjectCollection entries = dynamicObject.getDynamicObjectCollection(STRUCT_ENTRY_ENTITY);
        Map<String, Boolean> isshowMap = new HashMap<>(16);
        Map<String, Boolean> isrequiredMap = new HashMap<>(16);
        for (DynamicObject entry : entries) {
            Boolean structisshow = entry.getBoolean(STRUCT_ISSHOW);
            Boolean structisrequired = entry.getBoolean(STRUCT_ISREQUIRED);
            // Entries are keyed by the number of their preset field. The lookups below use the
            // names in fields as these keys, so a field with no entry counts as hidden. A later
            // entry with the same number overwrites an earlier one.
            String number = entry.getDynamicObject(STRUCT_PRECONFIGID).getString(NUMBER);
            isshowMap.put(number, structisshow);
            isrequiredMap.put(number, structisrequired);
        }

        // Holds the number of the last division that passed checkAdmindivision, so each level can
        // be compared with the one above it.
        String parentCode = "";
        String countryNumber = jsonObject.getJSONObject(COUNTRY_ID).getString(NUMBER);
        QFilter countryFilter = new QFilter(NUMBER, "=", countryNumber);
        // Only an enabled country is matched here, while checkMustInputNumber accepted any country
        // with that number; a disabled one rejects the row.
        countryFilter.and(ENABLE, "=", '1');
        DynamicObject country = BusinessDataServiceHelper.loadSingle(BD_COUNTRY, "", countryFilter.toArray());
        if (country == null) {
            billdatas.remove(0);
            logger.fail().log(startIndex, ResManager.loadKDString("国家或地区已禁用", "AddressImportPlugin_16", "bos-address-formplugin"));
            return Boolean.FALSE;
        }
        // The country's key is passed on as text; checkAdmindivision parses it back to a long for
        // its filters.
        String pkValue = country.getPkValue().toString();
        for (int i = 0; i < fields.size(); i++) {

            String number = fields.get(i);
            Boolean ishow = isshowMap.get(number) != null ? isshowMap.get(number) : Boolean.FALSE;
            String value = "";
            // For divisions the value is the number inside the nested object. For the other fields
            // it is the plain string, which may be null when the column is absent.
            if (i < 6) {
                JSONObject admindivision = jsonObject.getJSONObject(number);
                if (admindivision != null) {
                    value = admindivision.getString(NUMBER);
                }
            } else {
                value = jsonObject.getString(number);
            }

            // A hidden field must be empty. The preset field record is loaded only to put its
            // localized name into the message.
            if (!ishow && StringUtil.isNotBlank(value)) {
                billdatas.remove(0);
                //获取对象
                dynamicObject = BusinessDataServiceHelper.loadSingle("cts_addresspreconfig", "", new QFilter(NUMBER, "=", number).toArray());
                String name = dynamicObject.getLocaleString("name").getLocaleValue();
                String msg = String.format(ResManager.loadKDString("地址格式不包含'%s'不允许导入", "AddressImportPlugin_6", "bos-address-formplugin"), name);
                logger.fail().log(startIndex, msg);
                return Boolean.FALSE;
            }

            // Only consulted after ishow is true, or for the length check. A field the format
            // shows came from an entry that set both maps.
            Boolean isrequired = isrequiredMap.get(number);
            if (ishow && isrequired && StringUtil.isBlank(value)) {
                billdatas.remove(0);
                //获取对象
                dynamicObject = BusinessDataServiceHelper.loadSingle("cts_addresspreconfig", "", new QFilter(NUMBER, "=", number).toArray());
                String name = dynamicObject.getLocaleString("name").getLocaleValue();
                logger.fail().log(startIndex, String.format(ResManager.loadKDString("%s必填", "AddressImportPlugin_8", "bos-address-formplugin"), name));
                return Boolean.FALSE;
            }

            // Applies only from index 6 (street1) on, and only to required fields. Example: a required
            // postcode of 11 characters against the limit of 10 is rejected.
            Long length = fieldLength.get(number);
            if (i > 5 && Boolean.TRUE.equals(isrequired) && value.length() > length) {
                billdatas.remove(0);
                //获取对象
                dynamicObject = BusinessDataServiceHelper.loadSingle("cts_addresspreconfig", "", new QFilter(NUMBER, "=", number).toArray());
                String name = dynamicObject.getLocaleString("name").getLocaleValue();
                String msg = ResManager.loadKDString("字段长度为", "AddressImportPlugin_9", "bos-address-formplugin");
                String tip = ResManager.loadKDString("录入信息超长", "AddressImportPlugin_10", "bos-address-formplugin");
                logger.fail().log(startIndex, name + msg + length + tip);
                return Boolean.FALSE;
            }
            //行政区划
            if (i < 6 && ishow && StringUtils.isNotEmpty(value)) {
                // Level is the index plus one, from admindivisionid1 at level 1 to
                // admindivisionid6 at level 6. For example, a province at index 0 is checked as
                // level 1 with no parent check. A city at index 1 is checked as level 2, with its
                // parent compared to the province in parentCode.
                Boolean checked = checkAdmindivision(pkValue, parentCode, value, i + 1, billdatas, startIndex, logger);
                if (!checked) {
                    return Boolean.FALSE;
                }
                // Updated only for filled, shown divisions. An empty level is skipped, and the
                // next filled level is then compared against the last filled one at its own level
                // minus one.
                parentCode = value;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Checks that advs exists at the given level in the country. For level 2 and up, it also
     * checks that its parent is parentAdvs, one level higher.
     */
    private Boolean checkAdmindivision(String countryId, String parentAdvs, String advs, int level, List<ImportBillData> billdatas, int startIndex, ImportLogger logger) {
        // Matches country, number and exact level together. If nothing comes back, the number is
        // not defined at that level for that country.
        QFilter countryFilter = new QFilter(COUNTRY, "=", Long.parseLong(countryId));
        countryFilter.and(NUMBER, "=", advs);
        countryFilter.and(LEVEL, "=", level);
        DynamicObject admindivision = BusinessDataServiceHelper.loadSingle(BD_ADMINDIVISION, "", countryFilter.toArray());
        if (admindivision == null) {
            billdatas.remove(0);
            String msg = ResManager.loadKDString("所属国家或地区的行政区划", "AddressImportPlugin_11", "bos-address-formplugin");
            String tip = ResManager.loadKDString("级次未定义", "AddressImportPlugin_12", "bos-address-formplugin");
            logger.fail().log(startIndex, msg + level + tip);
            return Boolean.FALSE;
        } else if (level > 1) {
            // The division's own parent reference is compared by primary key with the division
            // found under parentAdvs at level minus one in the same country. If the parent
            // reference or that lookup is missing, the row is also treated as a mismatch.
            DynamicObject parent = admindivision.getDynamicObject("parent");
            countryFilter = new QFilter(COUNTRY, "=", Long.parseLong(countryId));
            countryFilter.and(NUMBER, "=", parentAdvs);
            countryFilter.and(LEVEL, "=", level - 1);
            admindivision = BusinessDataServiceHelper.loadSingle(BD_ADMINDIVISION, "", countryFilter.toArray());
            if (admindivision == null || parent == null || !parent.getPkValue().equals(admindivision.getPkValue())) {
                billdatas.remove(0);
                String msg = ResManager.loadKDString("行政区划", "AddressImportPlugin_13", "bos-address-formplugin");
                String tip = ResManager.loadKDString("级", "AddressImportPlugin_14", "bos-address-formplugin");
                String info = ResManager.loadKDString("与上级行政区划不匹配", "AddressImportPlugin_15", "bos-address-formplugin");
                logger.fail().log(startIndex, msg + level + tip + advs + info);
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Forces batched import. Together with getBatchImportSize, this makes each beforeSave call
     * receive a single row, which its get(0) relies on.
     */
    protected boolean isForceBatch() {
        return true;
    }

    /**
     * beforeSave reads and validates only the first row of a batch, so this size must stay 1 for
     * every row to be checked.
     */
    protected int getBatchImportSize() {
        return 1;
    }
}

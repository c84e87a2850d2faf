/*
 * Checks imported address-format rows before handing them to the platform's batch save. save walks
 * the rows, checks each against the import option and the database, and removes any row that
 * fails, so only passing rows reach super.save. Row-level failures are logged at the row's start
 * index, and entry-level ones at the entry's own rowNum. The checks read the row JSON as nested
 * objects and arrays under the keys below, and query the address-config, address and country
 * tables on the basedata route.
 */
package kd.bos.address.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.lang.Lang;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * 地址预制格式导入插件
 *
 */

public class AddrPreConfigImportPlugin extends BatchImportPlugin {

    /**
     * Entity key used to test whether a format number already exists.
     */
    private static final String ADDRESS_CONFIG_META = "cts_addressconfig";
    private static final String IMPORT_TYPE = "importtype";
    private static final String ADMIN_LEVEL = "adminlevel";
    private static final String IS_CONTAIN_ADMIN = "iscontainadmin";
    private static final String ADMIN_DIVISION_ID = "admindivisionid";
    private static final String STRUCT_ENTRY_ENTITY = "structentryentity";
    private static final String STRUCT_PRE_CONFIG_ID = "structpreconfigid";
    private static final String STRUCT_USER_DEFINE_TAG = "structuserdefinetag";
    private static final String FORMAT_ENTRY_ENTITY = "formatentryentity";
    private static final String FORMAT_PRE_CONFIG_ID = "formatpreconfigid";
    private static final String FORMAT_REPLACE_ATTR = "formatreplaceattr";
    private static final String IS_DEFAULT = "isdefault";
    private static final String COUNTRY = "country";
    private static final String NUMBER = "number";
    /**
     * Key of each entry's own row number, so entry errors point at that entry's line rather than
     * the bill's start index.
     */
    private static final String ROW_NUM = "rowNum";

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // An explicit iterator lets failing rows be removed during the loop; removing through the
        // list itself would break the iteration.
        Iterator<ImportBillData> iterator = rowdatas.iterator();
        while (iterator.hasNext()) {
            ImportBillData billData = iterator.next();
            int index = billData.getStartIndex();
            JSONObject jsonObject = billData.getData();
            String number = jsonObject.getString(NUMBER);
            Map<String, Object> option = ctx.getOption();
            // Anything other than "new" is treated as an update import, including null when the
            // option is absent.
            Object importType = option.get(IMPORT_TYPE);

            if ("new".equals(importType)) {
                // validateNumber returns true when the number is already taken, so a new import
                // with an existing number fails; a blank number passes this check.
                if (validateNumber(number)) {
                    logger.log(index, ResManager.loadKDString("【编码】不允许重复！", "AddrPreConfigImportPlugin_0",
                            "bos-address-formplugin", new Object[0])).fail();
                    iterator.remove();
                    continue;
                }
            } else {
                // In update mode, the row is refused as soon as one stored address references a
                // config with this number.
                if (validateAddressByNumber(number)) {
                    logger.log(index, ResManager.loadKDString("当前编码的地址格式已存在地址数据，不允许更新！",
                            "AddrPreConfigImportPlugin_1", "bos-address-formplugin", new Object[0])).fail();
                    iterator.remove();
                    continue;
                }
            }

            // 存在包含级次, 不包含行政区划
            if (jsonObject.getIntValue(ADMIN_LEVEL) > 0 && !jsonObject.getBoolean(IS_CONTAIN_ADMIN)) {
                logger.log(index, ResManager.loadKDString("【包含行政区划】存在包含级次, 请选择包含行政区划！", "AddrPreConfigImportPlugin_2",
                        "bos-address-formplugin", new Object[0])).fail();
                iterator.remove();
                continue;
            }

            // 国家/地区已存在默认格式
            if (validateDefaultFormat(jsonObject, index, logger)) {
                iterator.remove();
                continue;
            }

            // Both entry checks run before their results are combined, so a row with faults in
            // both entry lists has every message logged. Moving the calls into the || would skip
            // the second check whenever the first fails.
            boolean structEntryFailed = validateStructEntry(jsonObject, logger, index);
            boolean formatEntryFailed = validateFormatEntry(jsonObject, logger);

            if (structEntryFailed || formatEntryFailed) {
                iterator.remove();
                continue;
            }
        }
        // Only rows that passed every check remain in rowdatas at this point.
        return super.save(rowdatas, logger);
    }


    /**
     * Returns true and logs a failure when the row is marked default and another default format
     * already exists for any of its countries. Country numbers arrive comma-separated.
     */
    private Boolean validateDefaultFormat(JSONObject jsonObject, int index, ImportLogger logger) {
        Boolean isDefault = jsonObject.getBoolean(IS_DEFAULT);
        // A row not marked default skips the database lookup entirely.
        if (!isDefault) {
            return false;
        }
        // Country is a nested object whose number holds one or more codes separated by commas,
        // such as "CN,US".
        JSONObject country = (JSONObject) jsonObject.get(COUNTRY);
        String numbers = country.getString(NUMBER);
        String[] split = numbers.split(",");

        // Slot 0 holds the locale for the name join, slot 1 the row's own number (an updated format
        // is not its own rival); country numbers follow. For "CN,US" the clause ends "IN ( ?, ? )"
        // and the parameters are [locale, number, "CN", "US"].
        Object[] params = new Object[split.length + 2];
        params[0] = Lang.get().getLocale().toString();
        params[1] = StringUtils.isBlank(jsonObject.getString(NUMBER)) ? "" : jsonObject.getString(NUMBER);

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("SELECT c.fid, COUNTRY.fnumber, cl.fname FROM t_cts_addressconfig c ");
        stringBuilder.append("LEFT JOIN t_cts_addressconfig_l cl ON c.fid = cl.fid ");
        stringBuilder.append("LEFT JOIN t_cts_addrconfigcountry cn ON c.fid = cn.fid ");
        stringBuilder.append("LEFT JOIN t_bd_country country ON cn.fbasedataid = country.fid ");
        stringBuilder.append("WHERE cl.flocaleid = ? AND c.fnumber <> ? AND c.fisdefault = '1' AND country.fnumber IN ( ");
        for (int i = 0; i < split.length; i++) {
            if (i == split.length - 1) {
                stringBuilder.append("? )");
            } else {
                stringBuilder.append("?, ");
            }
            params[i + 2] = split[i];
        }
        // Any returned row means another default format exists for one of the countries; only
        // whether rows come back decides the result, not which countries they are.
        return DB.query(DBRoute.basedata, stringBuilder.toString(), params, new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws Exception {
                ArrayList<Object> countryNumbers = new ArrayList<>();
                while (rs.next()) {
                    countryNumbers.add(rs.getString(2));
                }
                if (countryNumbers.size() > 0) {
                    logger.log(index, ResManager.loadKDString("“国家/地区”已存在默认格式。",
                            "AddrPreConfigImportPlugin_3", "bos-address-formplugin", new Object[0])).fail();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Returns true when a config with this number already exists; a blank number returns false
     * without a query.
     */
    private boolean validateNumber(String number) {
        if (StringUtils.isBlank(number)) {
            return false;
        }

        ORM orm = ORM.create();
        QFilter numberFilter = new QFilter("number", "=", number);

        return orm.exists(ADDRESS_CONFIG_META, new QFilter[]{numberFilter});
    }

    private boolean validateAddressByNumber(String number) {
        // Joins addresses to their config through fconfigid. The handler returns true as soon as
        // the first address row exists for the number.
        String sql = "SELECT m.fid FROM t_cts_address m LEFT JOIN t_cts_addressconfig n ON m.fconfigid = n.fid WHERE n.fnumber = ?";
        return DB.query(DBRoute.basedata, sql, new Object[]{number},
                resultSet -> resultSet.next());
    }

    private boolean validateStructEntry(JSONObject jsonObject, ImportLogger logger, int index) {
        // 校验不通过标记
        boolean flag = false;
        // 包含级次
        int adminLevel = jsonObject.getIntValue(ADMIN_LEVEL);
        // Counts the struct entries whose preset number starts with admindivisionid.
        int entryNum = 0;
        JSONArray structEntry = (JSONArray) jsonObject.get(STRUCT_ENTRY_ENTITY);
        for (Object o : structEntry) {
            JSONObject struct = (JSONObject) o;
            JSONObject structPreConfigId = struct.getObject(STRUCT_PRE_CONFIG_ID, JSONObject.class);
            String number = structPreConfigId.getString(NUMBER);

            entryNum += number.startsWith(ADMIN_DIVISION_ID) ? 1 : 0;

            // 行政区划不能添加自定义标签
            if (number.startsWith(ADMIN_DIVISION_ID)
                    && StringUtil.isNotEmpty(struct.getString(STRUCT_USER_DEFINE_TAG))) {
                // Logged at the entry's own rowNum, and the loop continues, so every offending
                // entry is reported rather than only the first.
                logger.log(struct.getInteger(ROW_NUM), ResManager.loadKDString("行政区划字段不能添加“自定义标签”",
                        "AddrPreConfigImportPlugin_4", "bos-address-formplugin", new Object[0])).fail();
                flag = true;
            }
        }

        // The check fails only when there are more division entries than the declared level.
        // adminLevel 2 with three admindivisionid entries fails; adminLevel 3 with two passes.
        if (adminLevel < entryNum) {
            logger.log(index, ResManager.loadKDString("“包含级次”字段与实际行政区划字段数目不一致。",
                    "AddrPreConfigImportPlugin_5", "bos-address-formplugin", new Object[0])).fail();
            flag = true;
        }
        return flag;
    }

    private boolean validateFormatEntry(JSONObject jsonObject, ImportLogger logger) {
        // 校验不通过标记
        boolean flag = false;
        // 地址输入项
        JSONArray formatEntry = (JSONArray) jsonObject.get(FORMAT_ENTRY_ENTITY);
        for (Object o : formatEntry) {
            JSONObject format = (JSONObject) o;
            JSONObject formatPreConfigId = format.getObject(FORMAT_PRE_CONFIG_ID, JSONObject.class);
            String number = formatPreConfigId.getString(NUMBER);

            // 非行政区划及国家或地区字段不能添加属性替代
            boolean valid = !number.startsWith(ADMIN_DIVISION_ID) && !number.startsWith("country")
                    && StringUtils.isNotEmpty(format.getString(FORMAT_REPLACE_ATTR));
            // True means the entry breaks the rule: it has a replacement attribute but its number
            // starts with neither admindivisionid nor country. Each such entry is logged at its
            // own rowNum.
            if (valid) {
                logger.log(format.getInteger(ROW_NUM),
                        ResManager.loadKDString("非行政区划及国家或地区字段不能添加“使用属性替代”",
                                "AddrPreConfigImportPlugin_6", "bos-address-formplugin", new Object[0])).fail();
                flag = true;
            }
        }
        return flag;
    }
}

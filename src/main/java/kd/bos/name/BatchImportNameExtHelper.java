/*
 * Checks imported rows before they are saved and builds the full name value from the name-segment
 * columns of each row. checkAndModify groups the name-segment properties selected in the import by
 * the name field they belong to. For each row and each group, invokeInsertApi gathers the segment
 * values and fills in defaults. Where a name style is missing, it takes the country's default
 * style. It then calls checkNameStyle and formats the name. Any row that fails validation is
 * logged and removed from the list, so only valid rows go on to be saved.
 */
package kd.bos.name;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.FieldDefValue;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.ext.form.control.events.NameSegEnum;
import kd.bos.ext.metadata.entity.property.NameSegBasedataProp;
import kd.bos.ext.metadata.entity.property.NameSegComboProp;
import kd.bos.ext.metadata.entity.property.NameSegTextProp;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.inte.api.EnabledLang;
import kd.bos.name.util.NameUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;

/**
 * @Description 批量导入
 */
public class BatchImportNameExtHelper {

    /**
     * 取导入数据的第一行
     */
    private static final int FIRST_ROW_IDX = 0;

    /**
     * 数据校验并构造成保存数据
     * 
     * @param rowdatas 导入数据
     * @param logger 日志打印
     * @param mainEntityType 实体类型
     * @param ctx 导入上下文
     */
    public static void checkAndModify(List<ImportBillData> rowdatas, ImportLogger logger, MainEntityType mainEntityType,
        ImportContext ctx) {
        // An empty list has no first row to read the column mapping from, so it returns at once.
        if (rowdatas.size() <= FIRST_ROW_IDX) {
            return;
        }
        ImportBillData importBillData = rowdatas.get(FIRST_ROW_IDX);
        ImportEntityMapping entityMapping = importBillData.getEntityMapping();
        // The selected columns are taken from the first row only. Every row is assumed to share
        // that mapping.
        Set<String> billHeaderSelectedFields = entityMapping.getCols().keySet();

        // 按姓名字段分组的姓名段属性
        Map<String, List<IDataEntityProperty>> map = new HashMap<>();
        // Only fields that are imported columns and are basedata, combo or text name-segment
        // properties are grouped. The key of each group is the name field that the segment belongs
        // to.
        mainEntityType.getAllFields().values().forEach(dataEntityProperty -> {
            // 表头存在该属性
            if (billHeaderSelectedFields.contains(dataEntityProperty.getName())) {
                // 基础资料类型 - 姓名段
                if (dataEntityProperty instanceof NameSegBasedataProp) {
                    List<IDataEntityProperty> objects = new ArrayList<>();
                    objects.add(dataEntityProperty);
                    // When the key is new, merge stores the one-element list. When the key already
                    // exists, the property is appended to the existing list and the new list is
                    // discarded.
                    map.merge(((NameSegBasedataProp)dataEntityProperty).getI18nNameKey(), objects, (oldV, newV) -> {
                        oldV.add(dataEntityProperty);
                        return oldV;
                    });
                }
                // 下拉列表类型 - 姓名段
                if (dataEntityProperty instanceof NameSegComboProp) {
                    List<IDataEntityProperty> objects = new ArrayList<>();
                    objects.add(dataEntityProperty);
                    map.merge(((NameSegComboProp)dataEntityProperty).getI18nNameKey(), objects, (oldV, newV) -> {
                        oldV.add(dataEntityProperty);
                        return oldV;
                    });
                }
                // 文本类型 - 姓名段
                if (dataEntityProperty instanceof NameSegTextProp) {
                    List<IDataEntityProperty> objects = new ArrayList<>();
                    objects.add(dataEntityProperty);
                    map.merge(((NameSegTextProp)dataEntityProperty).getI18nNameKey(), objects, (oldV, newV) -> {
                        oldV.add(dataEntityProperty);
                        return oldV;
                    });
                }
            }
        });
        // 国家/地区是否允许为空
        Boolean isAllowedNull = (Boolean)ctx.getOption().getOrDefault("isNSCountryAllowedNull", false);

        // A ListIterator is used so that rejected rows can be removed from the caller's list while
        // it is being walked.
        ListIterator<ImportBillData> iterator = rowdatas.listIterator();
        while (iterator.hasNext()) {
            ImportBillData importData = iterator.next();
            JSONObject currentRecord = importData.getData();
            try {
                StringBuilder sb = new StringBuilder();
                // 循环合并后的表头
                for (Map.Entry<String, List<IDataEntityProperty>> entry : map.entrySet()) {
                    // 构造数据
                    Map<String, Object> commitResult = invokeInsertApi(currentRecord, entry.getValue(), isAllowedNull);
                    // A failing group adds its message to the row's errors, and the remaining
                    // groups are still checked. All errors for the row are then reported together.
                    if (!(Boolean)commitResult.get("success")) {
                        sb.append(commitResult.get("msg"));
                        continue;
                    }
                    String i18nName = (String)commitResult.get("i18nName");
                    // The group key is the name field's own property name, so the formatted name
                    // is written to that field.
                    IDataEntityProperty property =
                        mainEntityType.getAllFields().get(entry.getKey());

                    // 多语言
                    if (property instanceof MuliLangTextProp) {
                        // A multilingual field gets the same formatted name under every enabled
                        // language number.
                        HashMap<String, String> hashMap = new HashMap<>();
                        List<EnabledLang> multiLangList = InteServiceHelper.getMultiLangEnabledLang();
                        for (EnabledLang enabledLang : multiLangList) {
                            hashMap.put(enabledLang.getNumber(), i18nName);
                        }
                        currentRecord.put(entry.getKey(), hashMap);
                    } else {
                        currentRecord.put(entry.getKey(), i18nName);
                    }
                }
                // Any message from any group rejects the whole row, because the exception is
                // caught just below.
                if (StringUtils.isNotBlank(sb.toString())) {
                    throw new RuntimeException(sb.toString());
                }
                iterator.set(importData);
            } catch (Exception e) {
                // The failure is logged against the row's start index, and the row is then removed
                // so the save never sees it. This also covers runtime exceptions raised while
                // checking the row.
                logger.fail().log(importData.getStartIndex(), e.getMessage());
                iterator.remove();
            }
        }
    }

    /**
     * 构造数据
     * 
     * @param currentRecord 当前记录
     * @param properties 表头属性
     * @param isAllowedNull 是否可空
     * @return 错误信息 和 姓名
     */
    private static Map<String, Object> invokeInsertApi(JSONObject currentRecord, List<IDataEntityProperty> properties,
        boolean isAllowedNull) {
        // All four maps use the decoded segment key. valueMap holds the values, keyMap the column
        // names, and nameMap the display names in the default language. nameFormatMap, keyed by
        // preset name key, feeds the name formatter.
        Map<String, Object> valueMap = new HashMap<>(16);
        Map<String, String> keyMap = new HashMap<>(16);
        Map<String, String> nameMap = new HashMap<>(16);
        Map<String, String> nameFormatMap = new HashMap<>(16);
        properties.forEach(prop -> {
            Object value = currentRecord.get(prop.getName());
            String propName = prop.getDisplayName().get(InteServiceHelper.getDefaultLangNumber());
            // 基础资料类型 - 姓名段
            if (prop instanceof NameSegBasedataProp) {
                // Only the first id decoded from the segment field id is used. If none is decoded,
                // get() throws, and the row fails in checkAndModify.
                String segKey = Arrays
                    .stream(NameSegEnum.decodeNameSegId(((NameSegBasedataProp)prop).getI18nNameFieldId())).findFirst()
                    .get();
                // 姓名段的值为空，则从对应的实体属性取默认值
                if (value == null) {
                    FieldDefValue defValue = ((NameSegBasedataProp)prop).getDefValue2();
                    if (defValue != null && StringUtils.isNotBlank(defValue.getFuncParameter())) {
                        // The basedata default is the JSON stored in the default-value function
                        // parameter. A blank parameter leaves the value null.
                        value = JSONObject.parseObject(defValue.getFuncParameter());
                    }
                }
                valueMap.put(segKey, value);
                keyMap.put(segKey, prop.getName());
                nameMap.put(segKey, propName);
            }
            // 下拉列表类型 - 姓名段
            if (prop instanceof NameSegComboProp) {
                String segKey = Arrays
                    .stream(NameSegEnum.decodeNameSegId(((NameSegComboProp)prop).getI18nNameFieldId())).findFirst()
                    .get();
                // 姓名段的值为空，则从对应的实体属性取默认值
                if (value == null || StringUtils.isBlank(value.toString())) {
                    value = ((NameSegComboProp)prop).getDefValue();
                }
                // Combo and text segments also go into nameFormatMap as strings, while basedata
                // segments such as country and style do not.
                valueMap.put(segKey, value);
                keyMap.put(segKey, prop.getName());
                nameMap.put(segKey, propName);
                nameFormatMap.put(NameSegEnum.getPresetNameKeyByKey(segKey), value != null ? value.toString() : null);
            }
            // 文本类型 - 姓名段
            if (prop instanceof NameSegTextProp) {
                String segKey = Arrays
                    .stream(NameSegEnum.decodeNameSegId(((NameSegTextProp)prop).getI18nNameFieldId())).findFirst()
                    .get();
                // 姓名段的值为空，则从对应的实体属性取默认值
                if (value == null || StringUtils.isBlank(value.toString())) {
                    value = ((NameSegTextProp)prop).getDefValue();
                }
                valueMap.put(segKey, value);
                keyMap.put(segKey, prop.getName());
                nameMap.put(segKey, propName);
                nameFormatMap.put(NameSegEnum.getPresetNameKeyByKey(segKey), value != null ? value.toString() : null);
            }
        });
        Object styleValue = valueMap.get(NameSegEnum.NS_NAME_STYLE.getKey());
        String key = keyMap.get(NameSegEnum.NS_NAME_STYLE.getKey());
        Object countryValue = valueMap.get(NameSegEnum.NS_COUNTRY.getKey());
        // An id of 0 stays in place when no style id is resolved. That happens when the style is
        // null and the country has no default style.
        Long configFormatId = 0L;
        // 姓名格式为空，且国家/地区不为空
        if (styleValue == null && countryValue != null) {
            String number = (String)((JSONObject)countryValue).get("number");
            String name = (String)((JSONObject)countryValue).get("name");
            DynamicObject nameStyle = NameUtil.getCountryDefaultNameStyleId(number, name);
            if (nameStyle != null) {
                configFormatId = nameStyle.getLong("id");
                Map<String, Object> nameStyleMap = new HashMap<>(16);
                nameStyleMap.put("importprop", "number");
                nameStyleMap.put("number", nameStyle.getString("number"));
                nameStyleMap.put("name", nameStyle.getString("name"));
                styleValue = new JSONObject(nameStyleMap);
                currentRecord.put(key, styleValue);
                valueMap.put(NameSegEnum.NS_NAME_STYLE.getKey(), styleValue);
            }
        }

        // 校验姓名格式与国家/地区是否匹配，以及必填值是否填写完成
        Map<String, Object> checkResult = checkNameStyle(valueMap, keyMap, nameMap, isAllowedNull);

        // On success the style is resolved again among enabled formats, by number, or by name when
        // the number is blank as checkNameStyle does. That id replaces the one taken from the
        // country default.
        if ((boolean)checkResult.get("success")) {
            if (styleValue != null) {
                String number = ((JSONObject)styleValue).getString("number");
                QFilter filter = new QFilter("enable", "=", "1");
                filter.and(StringUtils.isBlank(number) ? new QFilter("name", "=", ((JSONObject)styleValue).getString("name"))
                    : new QFilter("number", "=", number));
                DynamicObject dynamicObject =
                    BusinessDataServiceHelper.loadSingle("cts_nameconfigformat", filter.toArray());

                configFormatId = dynamicObject.getLong("id");
            }
            // The formatter combines the resolved format id with the combo and text segment values
            // to build the stored name string.
            String nameFormatStr = NameUtil.getNameFormatStr(configFormatId, nameFormatMap);

            checkResult.put("i18nName", nameFormatStr);
        }

        return checkResult;
    }

    /**
     * 校验姓名格式&国家
     * 
     * @param valueMap 值
     * @param nameMap 名称
     * @param isAllowedNull 是否可空
     * @return 错误信息
     */
    public static Map<String, Object> checkNameStyle(Map<String, Object> valueMap, Map<String, String> keyMap,
        Map<String, String> nameMap, boolean isAllowedNull) {
        // 结果
        Map<String, Object> checkResult = new HashMap<>(16);
        // Messages build up in sb, and an empty buffer at the end is the only case that counts as
        // success.
        StringBuilder sb = new StringBuilder();
        Boolean result = Boolean.FALSE;
        JSONObject country = (JSONObject)valueMap.get(NameSegEnum.NS_COUNTRY.getKey());
        JSONObject style = (JSONObject)valueMap.get(NameSegEnum.NS_NAME_STYLE.getKey());

        // A style missing both number and name fails at once, and the country and required-segment
        // checks are skipped.
        if (style == null
            || (StringUtils.isBlank((String)style.get("number")) && StringUtils.isBlank((String)style.get("name")))) {
            // 姓名格式为空
            String msg = ResManager.loadResFormat("姓名格式不能为空。", "BatchImportNameExtPlugin_0",
                "bos-address-formplugin", new Object[0]);
            sb.append(msg);
        } else {
            // A blank country fails only when the isNSCountryAllowedNull option is off. When it is
            // on, the checks go on with an empty country number.
            if ((country == null
                || (StringUtils.isBlank((String)country.get("number")) && StringUtils.isBlank((String)country.get("name"))))
                && !isAllowedNull) {
                // 国家/地区为空
                String msg = ResManager.loadResFormat("国家/地区不能为空。", "BatchImportNameExtPlugin_3",
                    "bos-address-formplugin", new Object[0]);
                sb.append(msg);
            } else {
                String countryNumber = country == null ? "" : (String)country.get("number");
                // countryStr and styleStr are the labels used in messages, while countryNumber and
                // styleNumber drive the checks.
                String countryStr = countryNumber;

                String styleNumber = (String)style.get("number");
                String styleStr = styleNumber;

                // 国家/地区编码为空，用名称属性查询
                if (StringUtils.isBlank(countryNumber)) {
                    // With no number, the country is looked up by name among enabled bd_country
                    // records. If no match is found, the number stays blank, and the assignment
                    // check further down is skipped.
                    countryStr = country == null ? "" : (String)country.get("name");
                    QFilter filter = new QFilter("name", "=", countryStr).and("enable", "=", "1");
                    DynamicObject dynamicObject =
                        BusinessDataServiceHelper.loadSingleFromCache("bd_country", "id,number", filter.toArray());
                    if (dynamicObject != null) {
                        countryNumber = dynamicObject.getString("number");
                    }
                } else {
                    if (country != null && country.get("name") != null) {
                        // When both are present, the message label becomes "number-name".
                        countryStr = countryNumber + "-" + country.getString("name");
                    }
                }

                // 姓名格式编码为空，用名称属性查询
                if (StringUtils.isBlank(styleNumber)) {
                    // A style with no number is resolved by name among enabled name formats. The
                    // name itself is used as the label.
                    styleStr = (String)style.get("name");
                    QFilter filter = new QFilter("name", "=", styleStr).and("enable", "=", "1");
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("cts_nameconfigformat",
                        "id,number", filter.toArray());
                    if (dynamicObject != null) {
                        styleNumber = dynamicObject.getString("number");
                    }
                }

                // 判断姓名格式是否未分配给该国家/地区
                if (StringUtils.isNotBlank(countryNumber) && StringUtils.isNotBlank(styleNumber)
                    && NameUtil.checkCountryNameStyle(countryNumber, styleNumber)) {
                    // 姓名格式%1$s未分配给国家或地区：%2$s，请修改数据或修改姓名格式配置。
                    String msg = String.format(
                        ResManager.loadKDString("姓名格式%1$s未分配给国家或地区：%2$s，请修改数据或修改姓名格式配置。",
                            "BatchImportNameExtPlugin_1", "bos-address-formplugin", new Object[0]),
                        styleStr, countryStr);
                    sb.append(msg);
                } else {
                    if (StringUtils.isNotBlank(styleNumber)) {
                        // 获取结构体姓名格式当前版本必填属性
                        List<String> requiredFields = NameUtil.getStructNameMustInputField(styleNumber);
                        // The style's required preset keys are mapped back to segment keys so they
                        // can be looked up in valueMap.
                        List<String> keys = Arrays.stream(NameSegEnum.values())
                            .filter(segEnum -> requiredFields.contains(segEnum.getPresetNameKey()))
                            .map(NameSegEnum::getKey)
                            .collect(Collectors.toList());
                        // 判断导入数据是否填写，未填写则提示
                        Set<String> missingNames = new HashSet<>(16);
                        for (String key : keys) {
                            Object value = valueMap.get(key);
                            if (value == null || StringUtils.isBlank(value.toString())) {
                                // A missing segment is labelled by its display name, then its
                                // column name, then its segment key. The Set lists each label
                                // once.
                                missingNames.add(nameMap.getOrDefault(key, keyMap.getOrDefault(key, key)));
                            }
                        }
                        if (!missingNames.isEmpty()) {
                            String msg = String.format(
                                ResManager.loadKDString("姓名格式%1$s要求%2$s必填。", "BatchImportNameExtPlugin_2",
                                    "bos-address-formplugin", new Object[0]),
                                styleStr, String.join("、", missingNames));
                            sb.append(msg);
                        }
                    }
                }
            }
        }

        // Success depends only on whether any message was appended. The message is returned even
        // when it is empty.
        if (StringUtils.isBlank(sb.toString())) {
            result = Boolean.TRUE;
        }
        checkResult.put("success", result);
        checkResult.put("msg", sb.toString());
        return checkResult;
    }
}

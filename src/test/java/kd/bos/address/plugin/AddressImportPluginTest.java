/*
 * Tests importing addresses into cts_address and provides helpers that the other import tests
 * reuse. importRows writes the rows to a temporary JSON file, sets the import options on the list,
 * runs importdata and returns only the messages that run added. format builds and saves a China
 * format from the preset fields, with the given shown and required structure fields. Each test
 * resets the data and creates format CN01, which shows divisions, street, postcode and detail and
 * requires postcode and detail.
 */
package kd.bos.address.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Db;

public class AddressImportPluginTest {

    /**
     * The second placeholder appends extra fields after the defaults; a repeated key such as
     * street1 overrides the earlier one, as the first test's lookup by 深南大道 shows.
     */
    private static final String ROW = "{\"number\":\"%s\",\"countryid\":{\"number\":\"CN\"},\"configid\":{\"number\":\"CN01\"},"
            + "\"admindivisionid1\":{\"number\":\"440000\"},\"admindivisionid2\":{\"number\":\"440300\"},"
            + "\"admindivisionid3\":{\"number\":\"440305\"},\"street1\":\"科技园路\",\"postcode1\":\"518000\",\"detail\":\"科兴科学园\"%s}";

    @BeforeEach
    void reset() {
        Db.reset();
        format("CN01", "admindivisionid1,admindivisionid2,admindivisionid3,street1,postcode1,detail", "postcode1,detail");
    }

    /** Runs the list's import operation on the rows (a JSON array) with the options (importtype first); returns the log. */
    public static List<String> importRows(ListView list, String rows, String... options) throws Exception {
        // A new temporary file is made for each call and deleted after the operation runs.
        Path file = Files.createTempFile("import", ".json");
        Files.write(file, rows.getBytes(StandardCharsets.UTF_8));
        list.importFile = file.toString();
        list.importOption.clear();
        // The first option is importtype, which defaults to new; the remaining options must come
        // in key and value pairs, and each value is stored as a Boolean, so "x", "true" stores x
        // as TRUE.
        list.importOption.put("importtype", options.length > 0 ? options[0] : "new");
        for (int i = 1; i < options.length; i += 2) {
            list.importOption.put(options[i], Boolean.valueOf(options[i + 1]));
        }
        // Messages already on the list are skipped, so the log holds only this import's lines.
        int shown = list.messages.size();
        list.invokeOperation("importdata");
        Files.delete(file);
        return new ArrayList<>(list.messages.subList(shown, list.messages.size()));
    }

    /** A CN format with a structure row for every preset field but the country; shown, required as comma lists. */
    static DynamicObject format(String number, String shown, String required) {
        DynamicObject format = BusinessDataServiceHelper.newDynamicObject("cts_addressconfig");
        format.set("number", number);
        format.set("name", number);
        // Level 3 with divisions included matches China's three division levels.
        format.set("adminlevel", "3");
        format.set("iscontainadmin", true);
        format.getDynamicObjectCollection("country").addNew().set("fbasedataid", 1000001L);
        // Every preset field except the country gets a structure row, with shown and required
        // matched by exact name in the comma lists.
        for (DynamicObject field : BusinessDataServiceHelper.load("cts_addresspreconfig", "number", null)) {
            String key = field.getString("number");
            if (!"countryid".equals(key)) {
                DynamicObject row = format.getDynamicObjectCollection("structentryentity").addNew();
                row.set("structpreconfigid", field.getPkValue());
                row.set("structisshow", Arrays.asList(shown.split(",")).contains(key));
                row.set("structisrequired", Arrays.asList(required.split(",")).contains(key));
            }
            // The country and the shown fields get included format rows.
            if ("countryid".equals(key) || shown.contains(key)) {
                DynamicObject row = format.getDynamicObjectCollection("formatentryentity").addNew();
                row.set("formatpreconfigid", field.getPkValue());
                row.set("formatisinclude", true);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{format});
        return format;
    }

    private static DynamicObject address(String number) {
        return BusinessDataServiceHelper.loadSingle("cts_address", "", new QFilter("number", "=", number).toArray());
    }

    @Test
    void importsAddressesNamedByTheirFormatAndNumberedByTheCodeRule() throws Exception {
        // Row 2 has an empty number and a different street, and the code rule gives it a number.
        List<String> log = importRows(AddressListPluginTest.list("cts_address"),
                "[" + String.format(ROW, "A001", "") + "," + String.format(ROW, "", ",\"street1\":\"深南大道\"") + "]");

        assertEquals(List.of("success: 2 of 2 row(s) imported into cts_address"), log);
        DynamicObject imported = address("A001");
        // The name joins the country, the three division names, the street and the postcode: 中国,
        // 广东省, 深圳市, 南山区, 科技园路, 518000.
        assertEquals("中国广东省深圳市南山区科技园路518000", imported.getString("name"));
        // Division numbers resolve to pks, so 440305 becomes 1440305.
        assertEquals(1440305L, imported.getDynamicObject("admindivisionid3").getPkValue());
        DynamicObject numbered = BusinessDataServiceHelper.load("cts_address", "", new QFilter("street1", "=", "深南大道").toArray())[0];
        assertFalse(numbered.getString("number").isEmpty());
    }

    @Test
    void refusesEditsAndRowsTheFormatOrTheDivisionsDoNotAllow() throws Exception {
        ListView list = AddressListPluginTest.list("cts_address");
        // Rows 3 to 11 each break one rule: a missing or unknown country, a missing or unknown
        // format, a field the format lacks, a blank required postcode, an 11-character postcode
        // over the 10-character limit, a level-2 number in level 1, and a level-2 division with no
        // parent.
        String rows = "[" + String.join(",",
                String.format(ROW, "A001", ""),
                String.format(ROW, "A001", ""),
                String.format(ROW, "A3", ",\"countryid\":null"),
                String.format(ROW, "A4", ",\"countryid\":{\"number\":\"XX\"}"),
                String.format(ROW, "A5", ",\"configid\":{\"number\":\"\"}"),
                String.format(ROW, "A6", ",\"configid\":{\"number\":\"NOPE\"}"),
                String.format(ROW, "A7", ",\"housenum\":\"12\""),
                String.format(ROW, "A8", ",\"postcode1\":\" \""),
                String.format(ROW, "A9", ",\"postcode1\":\"51800012345\""),
                String.format(ROW, "A10", ",\"admindivisionid1\":{\"number\":\"440300\"},\"admindivisionid2\":null,\"admindivisionid3\":null"),
                String.format(ROW, "A11", ",\"admindivisionid1\":null")) + "]";

        // Row 2 repeats A001, which row 1 of the same file has already saved.
        assertEquals(List.of("error: row 2: A001地址编码已存在",
                "error: row 3: 国家或地区.编码必填",
                "error: row 4: 国家或地区.编码未定义",
                "error: row 5: 地址格式.编码必填",
                "error: row 6: 地址格式.编码未定义",
                "error: row 7: 地址格式不包含'门牌号'不允许导入",
                "error: row 8: 邮政编码1必填",
                "error: row 9: 邮政编码1字段长度为10录入信息超长",
                "error: row 10: 所属国家或地区的行政区划1级次未定义",
                "error: row 11: 行政区划2级440300与上级行政区划不匹配",
                "success: 1 of 11 row(s) imported into cts_address"), importRows(list, rows));

        // Override mode refuses the row even though A20 is new.
        assertEquals(List.of("error: row 1: 禁止对数据进行编辑或编辑并新增操作", "success: 0 of 1 row(s) imported into cts_address"),
                importRows(list, "[" + String.format(ROW, "A20", "") + "]", "override"));
    }

    @Test
    void importsUnderAFormatLackingFieldsAndRefusesDisabledCountriesAndNonNumericCoordinates() throws Exception {
        // CN02 keeps only its shown structure rows, so the format has no row at all for the other
        // fields.
        DynamicObject partial = format("CN02", "admindivisionid1,detail", "detail");
        partial.getDynamicObjectCollection("structentryentity").removeIf(row -> !row.getBoolean("structisshow"));
        SaveServiceHelper.save(new DynamicObject[]{partial});
        // US is stored disabled.
        DynamicObject disabled = BusinessDataServiceHelper.newDynamicObject("bd_country");
        disabled.set("number", "US");
        disabled.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[]{disabled});
        String rows = "[" + String.join(",",
                "{\"number\":\"P1\",\"countryid\":{\"number\":\"CN\"},\"configid\":{\"number\":\"CN02\"},"
                        + "\"admindivisionid1\":{\"number\":\"440000\"},\"detail\":\"科兴科学园\"}",
                String.format(ROW, "P2", ",\"countryid\":{\"number\":\"US\"}"),
                String.format(ROW, "P3", ",\"longitude\":\"abc\"")) + "]";

        // P1 imports with only a first-level division and detail, while a disabled country and a
        // non-numeric longitude are refused.
        assertEquals(List.of("error: row 2: 国家或地区已禁用", "error: row 3: 经度或纬度不是数字",
                "success: 1 of 3 row(s) imported into cts_address"), importRows(AddressListPluginTest.list("cts_address"), rows));
        assertEquals(1440000L, address("P1").getDynamicObject("admindivisionid1").getPkValue());
    }
}

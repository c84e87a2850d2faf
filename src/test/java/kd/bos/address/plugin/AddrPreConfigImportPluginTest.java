/*
 * Tests importing address formats into cts_addressconfig through the list's import operation,
 * reusing importRows from the address import test. Rows are filled into the ROW template with
 * structure and format entry fragments, and format() rereads a saved format by its number.
 * Db.reset before each test restores the preset data, which includes the format numbered default.
 * The tests cover new versus override imports, the one-default-per-country rule, per-row
 * validation messages, and the refusal to update a format that addresses already use.
 */
package kd.bos.address.plugin;

import static kd.bos.address.plugin.AddressImportPluginTest.importRows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Db;

class AddrPreConfigImportPluginTest {

    /** number, name, level, contains admin, default, structure rows, format rows. */
    private static final String ROW = "{\"number\":\"%s\",\"name\":\"%s\",\"adminlevel\":%d,\"iscontainadmin\":%b,\"isdefault\":%b,"
            + "\"country\":{\"number\":\"CN\"},\"structentryentity\":[%s],\"formatentryentity\":[%s]}";
    /**
     * ADMIN1 shows the first division level, DETAIL shows and requires the detail field, and
     * FORMAT includes the first division in the address text; together they suit a format at admin
     * level 1.
     */
    private static final String ADMIN1 = "{\"structpreconfigid\":{\"number\":\"admindivisionid1\"},\"structisshow\":true}";
    private static final String DETAIL = "{\"structpreconfigid\":{\"number\":\"detail\"},\"structisshow\":true,\"structisrequired\":true}";
    private static final String FORMAT = "{\"formatpreconfigid\":{\"number\":\"admindivisionid1\"},\"formatisinclude\":true}";

    @BeforeEach
    void reset() {
        Db.reset();
    }

    /**
     * Queries by number, so a test can reread a format after an override without knowing its id.
     */
    private static DynamicObject format(String number) {
        return BusinessDataServiceHelper.loadSingle("cts_addressconfig", "", new QFilter("number", "=", number).toArray());
    }

    @Test
    void importsFormatsAndUpdatesOnesWithoutAddresses() throws Exception {
        ListView list = AddressListPluginTest.list("cts_addressconfig");
        // With no options the import type is new, so CN01 is created; the two structure fragments
        // give it two structure rows.
        assertEquals(List.of("success: 1 of 1 row(s) imported into cts_addressconfig"),
                importRows(list, "[" + String.format(ROW, "CN01", "标准", 1, true, false, ADMIN1 + "," + DETAIL, FORMAT) + "]"));
        DynamicObject format = format("CN01");
        assertEquals(2, format.getDynamicObjectCollection("structentryentity").size());
        // The country number CN resolves to the stored China record, whose pk is 1000001.
        assertEquals(1000001L, format.getDynamicObjectCollection("country").get(0).getDynamicObject("fbasedataid").getPkValue());

        // Override with the same number updates the existing record: the pk from the first import
        // is kept, the name changes, and the structure entry is replaced, going from two rows to
        // one.
        importRows(list, "[" + String.format(ROW, "CN01", "新标准", 1, true, false, ADMIN1, FORMAT) + "]", "override");
        assertEquals("新标准", format("CN01").getString("name"));
        assertEquals(format.getPkValue(), format("CN01").getPkValue());
        assertEquals(1, format("CN01").getDynamicObjectCollection("structentryentity").size());
    }

    @Test
    void updatesTheDefaultFormatOfItsOwnCountryAndTakesABlankLevel() throws Exception {
        ListView list = AddressListPluginTest.list("cts_addressconfig");
        // Row 1 overrides the preset format numbered default, already China's default, so its
        // isdefault flag is accepted; row 2 asks for a second China default and is refused.
        String rows = "[" + String.format(ROW, "default", "默认", 1, true, true, ADMIN1, FORMAT) + ","
                + String.format(ROW, "CN01", "第二默认", 1, true, true, ADMIN1, FORMAT) + "]";
        assertEquals(List.of("error: row 2: “国家/地区”已存在默认格式。", "success: 1 of 2 row(s) imported into cts_addressconfig"),
                importRows(list, rows, "override"));
        assertEquals("默认", format("default").getString("name"));

        // A row with no adminlevel key, divisions switched off and an empty format entry still
        // imports.
        String noLevel = "[{\"number\":\"HK01\",\"name\":\"无区划\",\"iscontainadmin\":false,\"isdefault\":false,"
                + "\"country\":{\"number\":\"CN\"},\"structentryentity\":[" + DETAIL + "],\"formatentryentity\":[]}]";
        assertEquals(List.of("success: 1 of 1 row(s) imported into cts_addressconfig"), importRows(list, noLevel));
    }

    @Test
    void refusesEachBadRowAndSavesTheRest() throws Exception {
        // Row 4 takes two errors: its first-level row carries a user-defined tag, and its two
        // division rows disagree with admin level 1.
        String tagged = "{\"structpreconfigid\":{\"number\":\"admindivisionid1\"},\"structuserdefinetag\":\"省份\"},"
                + "{\"structpreconfigid\":{\"number\":\"admindivisionid2\"}}";
        // Adds a street1 format row with a replacement attribute, which the rule for non-division
        // fields refuses.
        String replaced = FORMAT + ",{\"formatpreconfigid\":{\"number\":\"street1\"},\"formatreplaceattr\":{\"number\":\"x\"}}";
        // Row 1 reuses the preset number default in new mode, row 2 sets a level while excluding
        // divisions, and row 3 is a second China default; only CN02 is saved.
        String rows = "[" + String.join(",",
                String.format(ROW, "default", "重复", 1, true, false, ADMIN1, FORMAT),
                String.format(ROW, "BAD", "无区划", 1, false, false, ADMIN1, FORMAT),
                String.format(ROW, "DEF2", "第二默认", 1, true, true, ADMIN1, FORMAT),
                String.format(ROW, "TAG", "标签", 1, true, false, tagged, replaced),
                String.format(ROW, "CN02", "简单", 1, true, false, ADMIN1, FORMAT)) + "]";
        List<String> log = importRows(AddressListPluginTest.list("cts_addressconfig"), rows);

        // Errors come in row order, a row can log more than one, and the summary counts rows
        // rather than errors.
        assertEquals(List.of("error: row 1: 【编码】不允许重复！",
                "error: row 2: 【包含行政区划】存在包含级次, 请选择包含行政区划！",
                "error: row 3: “国家/地区”已存在默认格式。",
                "error: row 4: 行政区划字段不能添加“自定义标签”",
                "error: row 4: “包含级次”字段与实际行政区划字段数目不一致。",
                "error: row 5: 非行政区划及国家或地区字段不能添加“使用属性替代”",
                "success: 1 of 5 row(s) imported into cts_addressconfig"), log);
        assertEquals("简单", format("CN02").getString("name"));

        DynamicObject address = BusinessDataServiceHelper.newDynamicObject("cts_address");
        // An address pointing at the preset default format's id makes that format referenced, so
        // overriding it by number is refused.
        address.set("configid", 1234851804710225920L);
        SaveServiceHelper.save(new DynamicObject[]{address});
        assertEquals("error: row 1: 当前编码的地址格式已存在地址数据，不允许更新！", importRows(AddressListPluginTest.list("cts_addressconfig"),
                "[" + String.format(ROW, "default", "改名", 1, true, false, ADMIN1, FORMAT) + "]", "override").get(0));
    }
}

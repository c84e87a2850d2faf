/*
 * Tests importing test_addressbill rows whose address fields name countries, formats and divisions
 * by number or, with the list option set, by name. Rows go through importRows from
 * AddressImportPluginTest, which returns each row's error and then a summary line. BILL is filled
 * with a bill number, extra header address fields, and entry rows. Setup adds format CN01, a US
 * country, and two districts both named 朝阳区 under different provinces, so a name alone can be
 * ambiguous.
 */
package kd.bos.address.plugin;

import static kd.bos.address.plugin.AddressImportPluginTest.importRows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Db;

class AddressTestImportPluginTest {

    /** A bill: number, header address fields, entry rows. */
    private static final String BILL = "{\"number\":\"%s\",\"address\":{\"importprop\":\"name\",\"name\":\"\",\"street1\":\"科技园路\","
            + "\"postcode1\":\"518000\",\"detail\":\"科兴科学园\"%s},\"entryentity\":[%s]}";
    /**
     * Starts with a comma to fit that slot; later keys in the same slot override these, as B3 and
     * B4 do.
     */
    private static final String SHENZHEN = ",\"countryid\":\"CN\",\"configid\":\"CN01\",\"admindivisionid1\":\"440000\",\"admindivisionid2\":\"440300\"";

    @BeforeEach
    void reset() {
        Db.reset();
        // Registers format CN01 with the listed fields, using the helper from the other import
        // test.
        AddressImportPluginTest.format("CN01", "admindivisionid1,admindivisionid2,admindivisionid3,street1,postcode1,detail", "detail");
        save("bd_country", 1000002L, "US", "美国", 0, 0, null);
        save("bd_admindivision", 1110000L, "110000", "北京市", 1, 0, "110000");
        save("bd_admindivision", 1110105L, "110105", "朝阳区", 2, 1110000L, "110000.110105");
        save("bd_admindivision", 1220000L, "220000", "吉林省", 1, 0, "220000");
        save("bd_admindivision", 1220104L, "220104", "朝阳区", 2, 1220000L, "220000.220104");
    }

    /**
     * Level 0 marks a country, which gets no hierarchy fields; divisions all belong to country
     * 1000001 and carry their parent and long number.
     */
    private static void save(String entity, long id, String number, String name, int level, long parent, String longNumber) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        object.set("id", id);
        object.set("number", number);
        object.set("name", name);
        object.set("enable", "1");
        if (level > 0) {
            object.set("level", level);
            object.set("country", 1000001L);
            object.set("parent", parent);
            object.set("longnumber", longNumber);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
    }

    private static DynamicObject bill(String number) {
        return BusinessDataServiceHelper.loadSingle("test_addressbill", "", new QFilter("number", "=", number).toArray());
    }

    @Test
    void commitsTheAddressesOfHeaderAndEntryAndKeepsTheirIds() throws Exception {
        // The header names division 3 by 440305 and must resolve to id 1440305; the entry address
        // gives neither country nor format and receives China and the default format.
        String bill = String.format(BILL, "B1", SHENZHEN + ",\"admindivisionid3\":\"440305\"",
                "{\"entryaddress\":{\"importprop\":\"name\",\"name\":\"\",\"admindivisionid1\":\"440000\",\"detail\":\"行地址\"}}");
        assertEquals(List.of("success: 1 of 1 row(s) imported into test_addressbill"),
                importRows(AddressListPluginTest.list("test_addressbill"), "[" + bill + "]"));

        DynamicObject header = bill("B1").getDynamicObject("address");
        assertEquals("CN01", header.getDynamicObject("configid").getString("number"));
        assertEquals(1440305L, header.getDynamicObject("admindivisionid3").getPkValue());
        assertEquals("科技园路", header.getString("street1"));
        assertEquals("test_addressbill", header.getString("source"));
        DynamicObject row = bill("B1").getDynamicObjectCollection("entryentity").get(0).getDynamicObject("entryaddress");
        assertEquals(1000001L, row.getDynamicObject("countryid").getPkValue());
        assertEquals("default", row.getDynamicObject("configid").getString("number"));
        assertEquals("行地址", row.getString("detail"));
    }

    @Test
    void refusesUnknownDivisionsCountriesAndFormatsAndFormatsOfOtherCountries() throws Exception {
        // Rows are counted from 1: B2 has an unknown division, B3 and B4 an unknown country and
        // format, B5 a format not set up for US, and B6 no country.
        String rows = "[" + String.join(",",
                String.format(BILL, "B2", SHENZHEN + ",\"admindivisionid3\":\"999999\"", ""),
                String.format(BILL, "B3", SHENZHEN + ",\"countryid\":\"XX\"", ""),
                String.format(BILL, "B4", SHENZHEN + ",\"configid\":\"NOPE\"", ""),
                String.format(BILL, "B5", ",\"countryid\":\"US\",\"configid\":\"CN01\"", ""),
                String.format(BILL, "B6", ",\"configid\":\"CN01\"", "")) + "]";

        assertEquals(List.of("error: row 1: 行政区划不存在。",
                "error: row 2: 国家或地区找不到。",
                "error: row 3: 地址格式找不到。",
                "error: row 4: CN01未配置该US，请修改数据或修改地址格式配置。",
                "error: row 5: 国家/地区不能为空。",
                "success: 0 of 5 row(s) imported into test_addressbill"), importRows(AddressListPluginTest.list("test_addressbill"), rows));
    }

    @Test
    void matchesNamesWhenTheListShowsNames() throws Exception {
        ListView list = AddressListPluginTest.list("test_addressbill");
        // With this list option set, values are matched by name: 中国 and 北京市 resolve, while the
        // number CN is no longer found.
        list.getBillList().getListUserOption().setGridStriped(true);
        String rows = "[" + String.join(",",
                String.format(BILL, "N1", ",\"countryid\":\"中国\",\"configid\":\"CN01\",\"admindivisionid1\":\"北京市\",\"admindivisionid2\":\"朝阳区\"", ""),
                String.format(BILL, "N2", ",\"admindivisionid2\":\"朝阳区\"", ""),
                String.format(BILL, "N3", ",\"countryid\":\"CN\"", "")) + "]";

        // N2's 朝阳区 exists under both provinces and is refused as ambiguous; N1 passes because 北京市
        // narrows it to 1110105.
        assertEquals(List.of("error: row 2: 找到多个同名行政区划。", "error: row 3: 国家或地区找不到。",
                "success: 1 of 3 row(s) imported into test_addressbill"), importRows(list, rows));
        assertEquals(1110105L, bill("N1").getDynamicObject("address").getDynamicObject("admindivisionid2").getPkValue());
    }

    @Test
    void skipsAddressesAndEntriesARowLeavesBlank() throws Exception {
        // E1's second entry {} is kept as a row with no address, E2 gives only a country and a
        // detail, and E3 has no address at all; all three import.
        String rows = "[" + String.format(BILL, "E1", SHENZHEN, "{\"entryaddress\":{\"importprop\":\"name\",\"name\":\"\",\"countryid\":\"CN\",\"detail\":\"行地址\"}},{}")
                + ",{\"number\":\"E2\",\"address\":{\"importprop\":\"name\",\"name\":\"\",\"countryid\":\"CN\",\"detail\":\"二号\"}}"
                + ",{\"number\":\"E3\"}]";
        assertEquals(List.of("success: 3 of 3 row(s) imported into test_addressbill"),
                importRows(AddressListPluginTest.list("test_addressbill"), rows));
        assertEquals(2, bill("E1").getDynamicObjectCollection("entryentity").size());
        assertEquals("二号", bill("E2").getDynamicObject("address").getString("detail"));
        assertNull(bill("E3").getDynamicObject("address"));
    }
}

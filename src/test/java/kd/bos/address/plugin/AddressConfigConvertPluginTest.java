/*
 * Tests the format conversion page opened from the cts_addressconfig list toolbar. Each test
 * starts from reset data plus the second format F2 and two China addresses, A and B, under the
 * default format. The convert helper fills the source, target and operator on the child page and
 * clicks save. count tallies the addresses per format to show where rows went after each
 * conversion.
 */
package kd.bos.address.plugin;

import static kd.bos.address.plugin.AddressInfoBuildPluginTest.DEFAULT;
import static kd.bos.address.plugin.AddressInfoBuildPluginTest.F2;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Db;

class AddressConfigConvertPluginTest {

    @BeforeEach
    void reset() {
        Db.reset();
        AddressInfoBuildPluginTest.formatF2();
        for (String detail : new String[]{"A", "B"}) {
            // 'A' minus 64 is 1 and 'B' minus 64 is 2, which gives the addresses ids 1 and 2, each
            // with first-level division 1440000.
            AddressInfoBuildPluginTest.save("cts_address", "{id:" + (detail.charAt(0) - 64)
                    + ",number:'" + detail + "',name:'中国 " + detail + "',source:'s',countryid:1000001,configid:" + DEFAULT
                    + ",admindivisionid1:1440000,detail:'" + detail + "'}");
        }
    }

    /**
     * The conversion page is the list's first child; the format ids are set as strings before
     * opt_save.
     */
    private static FormView convert(ListView list, long from, long to, String operator) {
        list.itemClick("toolbarap", "formatconvert");
        FormView page = list.children.get(0);
        page.getModel().setValue("from", String.valueOf(from));
        page.getModel().setValue("to", String.valueOf(to));
        page.getModel().setValue("operator", operator);
        page.click("opt_save");
        return page;
    }

    private static int count(long format) {
        return QueryServiceHelper.query("cts_address", "id", new QFilter[]{new QFilter("configid", "=", format)}).size();
    }

    @Test
    void asksForBothFormatsBeforeConverting() {
        ListView list = AddressListPluginTest.list("cts_addressconfig");
        list.itemClick("toolbarap", "formatconvert");
        FormView page = list.children.get(0);
        page.getModel().setValue("from", String.valueOf(DEFAULT));
        page.click("opt_save");
        page.getModel().setValue("from", null);
        page.getModel().setValue("to", String.valueOf(F2));
        page.click("opt_save");
        // Each save that lacks either format is refused with the same message, and the page stays
        // open with no address moved.
        assertEquals(List.of("error: 请选择源格式和目标格式", "error: 请选择源格式和目标格式"), page.messages);
        assertTrue(list.messages.isEmpty() && !page.isClosed());
        assertEquals(2, count(DEFAULT));
    }

    @Test
    void convertsEveryAddressOfTheSourceFormatKeepingOrRenewingIds() {
        ListView list = AddressListPluginTest.list("cts_addressconfig");
        FormView page = convert(list, DEFAULT, DEFAULT, "0");
        // The target combo offers both formats; they are sorted here so they can be compared as
        // strings.
        assertEquals(List.of(String.valueOf(DEFAULT), String.valueOf(F2)),
                page.getComboItems("to").stream().map(ComboItem::getValue).sorted().collect(Collectors.toList()));
        // Choosing the same format as source and target is refused.
        assertEquals(List.of("error: 源格式和目标格式请保持不一致"), page.messages);
        assertTrue(list.messages.isEmpty() && !page.isClosed());
        page.click("opt_cancle");
        assertTrue(page.isClosed());

        // With operator 0, the converted addresses keep their ids under F2, while copies of the
        // source rows stay under DEFAULT with new ids, so each format counts 2.
        assertTrue(convert(list, DEFAULT, F2, "0").isClosed());
        assertEquals(List.of("success: 格式转换成功"), list.messages);
        DynamicObject a = BusinessDataServiceHelper.loadSingle(1L, "cts_address");
        assertEquals(List.of(F2, "A", "中国 A"), List.of(a.getDynamicObject("configid").getPkValue(), a.getString("detail"), a.getString("name")));
        // Name and detail carry over unchanged.
        assertNull(a.getDynamicObject("admindivisionid1"), "a field the target format hides is not copied");
        assertEquals(List.of(2, 2), List.of(count(F2), count(DEFAULT)), "the old rows move to new ids");

        // Operator 1 converts the two F2 rows to DEFAULT under new ids and removes the originals:
        // id 1 is gone, F2 counts 0 and DEFAULT counts 2 plus 2.
        convert(list, F2, DEFAULT, "1");
        assertNull(BusinessDataServiceHelper.loadSingle(1L, "cts_address"));
        assertEquals(List.of(0, 4), List.of(count(F2), count(DEFAULT)));
    }
}

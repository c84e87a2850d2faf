/*
 * Tests the address list. Only enabled addresses are listed, and a row's link opens the address
 * page. The confirmed disable operation skips any address a bill references. Export honours both
 * the search filter and the enabled flag. The address check sets a validity flag in the
 * background. Every test starts with three addresses, A1 and A2 enabled and A3 disabled, plus one
 * test bill that references A1.
 */
package kd.bos.address.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Db;

class AddressListPluginTest {

    @BeforeEach
    void reset() {
        Db.reset();
        // Each row is a number and an enable flag; the detail repeats the number so the link test
        // can recognise A1 by its detail.
        for (String[] row : new String[][]{{"A1", "1"}, {"A2", "1"}, {"A3", "0"}}) {
            DynamicObject address = BusinessDataServiceHelper.newDynamicObject("cts_address");
            address.set("number", row[0]);
            address.set("enable", row[1]);
            address.set("countryid", 1000001L);
            address.set("configid", 1234851804710225920L);
            address.set("detail", row[0]);
            SaveServiceHelper.save(new DynamicObject[]{address});
        }
        // Referencing A1 from a bill is what makes the disable operation refuse A1.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("test_addressbill");
        bill.set("address", address("A1").getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    /**
     * Package-visible so the import tests can open a list of test_addressbill the same way.
     */
    static ListView list(String entity) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entity);
        return ListView.open(parameter, null);
    }

    private static DynamicObject address(String number) {
        // Picks the element at the position of the number in A1, A2, A3, so it requires load to
        // return the three addresses in that saved order.
        return BusinessDataServiceHelper.load("cts_address", "", null, null)[Arrays.asList("A1", "A2", "A3").indexOf(number)];
    }

    private static String numbers(ListView view) {
        // Joins the numbers of the rows currently shown, in grid order, with commas.
        return view.getBillList().getRows().stream().map(o -> o.getString("number")).collect(Collectors.joining(","));
    }

    @Test
    void listsOnlyEnabledAddressesAndDisablesUnreferencedOnesAfterConfirmation() {
        ListView view = list("cts_address");
        assertEquals("A1,A2", numbers(view));
        view.hyperLink(0);
        FormView page = view.children.get(0);
        // Field key country with row -1 checks the header field; it is disabled so the opened
        // address stays on its country.
        assertEquals(List.of("address_info_page", false, "A1"), List.of(page.getEntityId(), page.isEnabled("country", -1),
                page.children.get(0).getModel().getValue("detail")), "the link opens the address locked to its country");

        // Rows 0 and 1 are A1 and A2, because the disabled A3 is not listed.
        view.select(0, 1);
        view.invokeOperation("disable");
        assertEquals("1", address("A2").getString("enable"), "nothing happens before the answer");
        view.answer(MessageBoxResult.Yes);

        // After Yes only A2 is disabled; A1 is reported as referenced and stays enabled, and the
        // refreshed list shows A1 alone.
        assertEquals("0", address("A2").getString("enable"));
        assertEquals("1", address("A1").getString("enable"));
        assertEquals("error: A1: 地址数据已被引用，不可删除", view.messages.get(0));
        assertEquals("A1", numbers(view));
    }

    @Test
    void exportsOnlyTheEnabledRowsTheListFilterShows(@TempDir Path folder) throws Exception {
        ListView view = list("cts_address");
        // The filter matches A2 and A3, but only A2 is exported because A3 is disabled; the export
        // path must be set before the operation runs.
        view.search(Map.of("number", List.of("A2", "A3")));
        view.exportFile = folder.resolve("export.json").toString();
        view.invokeOperation("exportlist");
        assertEquals(List.of("A2"), JSON.parseArray(Files.readString(Path.of(view.exportFile))).stream()
                .map(row -> ((JSONObject) row).getString("number")).collect(Collectors.toList()));
    }

    @Test
    void addressCheckMarksEveryEnabledAddressThenSetsItsValidityInTheBackground() throws InterruptedException {
        ListView view = list("cts_address");
        view.itemClick("toolbarap", "address_check");
        // Polls at most 100 times 50 ms, about five seconds, until A2's valid flag becomes "0",
        // then checks all three.
        for (int i = 0; i < 100 && !"0".equals(address("A2").getString("valid")); i++) {
            Thread.sleep(50);
        }
        assertEquals("1", address("A1").getString("valid"));
        assertEquals("0", address("A2").getString("valid"));
        assertNull(address("A3").getString("valid"), "a disabled address is left alone");
    }
}

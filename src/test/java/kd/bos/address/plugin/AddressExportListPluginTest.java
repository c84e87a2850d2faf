/*
 * Tests exporting the test_addressbill list, whose header field address and entry field
 * entryaddress point at cts_address records. The reset data gets one China address and one bill
 * that uses it in both places. export writes to a file in the temporary folder and parses the
 * first JSON object, and the grid's striped option switches whether basedata values export as
 * numbers or names.
 */
package kd.bos.address.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Db;

class AddressExportListPluginTest {

    /**
     * JUnit supplies a fresh temporary folder for each test's export files.
     */
    @TempDir
    Path folder;

    @BeforeEach
    void reset() {
        Db.reset();
        DynamicObject address = BusinessDataServiceHelper.newDynamicObject("cts_address");
        address.set("countryid", 1000001L);
        address.set("configid", 1234851804710225920L);
        address.set("admindivisionid1", 1440000L);
        address.set("detail", "科技园路1号");
        SaveServiceHelper.save(new DynamicObject[]{address});
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("test_addressbill");
        // Header and entry reference the same address, so both exported paths read the same
        // record.
        bill.set("address", address.getPkValue());
        bill.getDynamicObjectCollection("entryentity").addNew().set("entryaddress", address.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    private JSONObject export(boolean striped) throws Exception {
        ListView view = AddressListPluginTest.list("test_addressbill");
        // With striped false the export gives numbers; with true it gives names, as the second
        // half of the test checks.
        view.getBillList().getListUserOption().setGridStriped(striped);
        view.exportFile = folder.resolve("export.json").toString();
        view.invokeOperation("exportlist");
        return JSON.parseArray(Files.readString(Path.of(view.exportFile))).getJSONObject(0);
    }

    @Test
    void exportsAnEmptyFileWhenTheQueryFindsNoRow() throws Exception {
        // Resetting again removes the bill, so the query finds no row and the file holds an empty
        // JSON array.
        Db.reset();
        ListView view = AddressListPluginTest.list("test_addressbill");
        view.exportFile = folder.resolve("empty.json").toString();
        view.invokeOperation("exportlist");
        assertEquals(0, JSON.parseArray(Files.readString(Path.of(view.exportFile))).size());
    }

    @Test
    void exportsAddressBasedataAsNumbersUnlessTheListShowsNames() throws Exception {
        JSONObject row = export(false);
        // Basedata exports as numbers: the country as CN, the format as default, and division pk
        // 1440000 as 440000, while text fields keep their value.
        assertEquals("CN", row.getJSONObject("address").getString("countryid"));
        assertEquals("default", row.getJSONObject("address").getString("configid"));
        assertEquals("440000", row.getJSONArray("entryentity").getJSONObject(0).getJSONObject("entryaddress").getString("admindivisionid1"));
        assertEquals("科技园路1号", row.getJSONObject("address").getString("detail"));

        JSONObject named = export(true);
        // With striped set, the same fields export as the names 中国 and 广东省.
        assertEquals("中国", named.getJSONObject("address").getString("countryid"));
        assertEquals("广东省", named.getJSONObject("address").getString("admindivisionid1"));
    }
}

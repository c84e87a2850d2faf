/*
 * Tests the delete, disable and convert actions of the address format list. Before each test the
 * data is reset and formats F2 and F3 are added, with one address pointing at F3, so F2 is free to
 * delete and F3 is in use. Formats are selected by list row, and the operation's messages and the
 * stored records are checked.
 */
package kd.bos.address.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Db;

class AddressConfigListPluginTest {

    private static final long DEFAULT_FORMAT = 1234851804710225920L;
    private Object spare;
    private Object used;

    @BeforeEach
    void reset() {
        Db.reset();
        // spare and used hold the pks of F2 and F3, so each can be reloaded afterwards.
        spare = format("F2");
        used = format("F3");
        DynamicObject address = BusinessDataServiceHelper.newDynamicObject("cts_address");
        address.set("configid", used);
        SaveServiceHelper.save(new DynamicObject[]{address});
    }

    private static Object format(String number) {
        DynamicObject format = BusinessDataServiceHelper.newDynamicObject("cts_addressconfig");
        format.set("number", number);
        SaveServiceHelper.save(new DynamicObject[]{format});
        return format.getPkValue();
    }

    @Test
    void deleteSkipsFormatsThatAddressesUse() {
        ListView view = AddressListPluginTest.list("cts_addressconfig");
        // Rows 0 and 1 are F2 and F3: F2 is deleted, while F3 stays and its number appears in the
        // error.
        view.select(0, 1);

        view.invokeOperation("delete");

        assertNull(BusinessDataServiceHelper.loadSingle(spare, "cts_addressconfig"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(used, "cts_addressconfig"));
        assertEquals("error: F3地址格式下已存在地址数据,不允许删除。", view.messages.get(0));
    }

    @Test
    void disableRefusesDefaultFormatsAndConvertOpensItsPage() {
        ListView view = AddressListPluginTest.list("cts_addressconfig");
        // Selecting a default format together with F2 refuses the whole disable, so F2 stays
        // enabled too.
        view.select(0, 2);

        view.invokeOperation("disable");

        assertEquals("error: 不允许禁用国家或地区默认格式。", view.messages.get(0));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(spare, "cts_addressconfig").getString("enable"));
        // With only F2 selected the disable goes through, and the default format stays enabled.
        view.select(0);
        view.invokeOperation("disable");
        assertEquals("0", BusinessDataServiceHelper.loadSingle(spare, "cts_addressconfig").getString("enable"));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(DEFAULT_FORMAT, "cts_addressconfig").getString("enable"));

        // The toolbar's formatconvert item opens the conversion page as a child.
        view.itemClick("toolbarap", "formatconvert");
        assertEquals("formatconvertpage", view.children.get(0).getEntityId());
    }
}

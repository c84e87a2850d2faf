/*
 * Runs AddressCheckTask once over four addresses and checks their valid flag. Enabled addresses
 * referenced from a bill header or a bill entry become "1", the enabled unreferenced one becomes
 * "0", and the disabled one keeps its value.
 */
package kd.bos.address.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Db;

class AddressCheckTaskTest {

    @BeforeEach
    void resetDatabase() {
        Db.reset();
    }

    /**
     * Saves a cts_address with the given flags. Referenced addresses start with valid "" so the
     * change to "1" shows; the unused one starts at "1" so the change to "0" shows.
     */
    private static long address(String enable, String valid) {
        DynamicObject address = BusinessDataServiceHelper.newDynamicObject("cts_address");
        address.set("enable", enable);
        address.set("valid", valid);
        SaveServiceHelper.save(new DynamicObject[]{address});
        return (Long) address.getPkValue();
    }

    private static String valid(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "cts_address").getString("valid");
    }

    @Test
    void marksEnabledAddressesByWhetherSomethingRefersToThem() {
        long inHeader = address("1", "");
        long inEntry = address("1", "");
        long unused = address("1", "1");
        long disabled = address("0", "2");
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("test_addressbill");
        bill.set("address", inHeader);
        // One reference sits in the header field and the other in an entry row, so the task has to
        // find both kinds.
        bill.getDynamicObjectCollection("entryentity").addNew().set("entryaddress", inEntry);
        SaveServiceHelper.save(new DynamicObject[]{bill});

        new AddressCheckTask().execute(RequestContext.get(), new HashMap<>());

        assertEquals("1", valid(inHeader));
        assertEquals("1", valid(inEntry));
        assertEquals("0", valid(unused));
        assertEquals("2", valid(disabled));
    }
}

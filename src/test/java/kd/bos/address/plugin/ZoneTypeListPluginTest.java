/*
 * Checks the disable operation on the cts_zonetype_config list. An enabled type with no enabled
 * zones is disabled, and only its enable flag changes. An already disabled type and a type still
 * used by an enabled zone are both refused, each with its own reason, joined into one error
 * message.
 */
package kd.bos.address.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Db;

class ZoneTypeListPluginTest {

    @BeforeEach
    void reset() {
        Db.reset();
    }

    /**
     * Saves a record with a number and an enable flag ("1" on, "0" off), linking a zone type only
     * when one is given; returns the primary key.
     */
    private static Object save(String entity, String number, String enable, Object zoneType) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        object.set("number", number);
        object.set("enable", enable);
        if (zoneType != null) {
            object.set("zonetype", zoneType);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object.getPkValue();
    }

    private static String enable(Object id) {
        return BusinessDataServiceHelper.loadSingle(id, "cts_zonetype_config").getString("enable");
    }

    @Test
    void disableRefusesDisabledTypesAndTypesWithEnabledZones() {
        // free has only a disabled zone, so it may be disabled; inUse still has the enabled zone
        // Z1.
        Object free = save("cts_zonetype_config", "T1", "1", null);
        Object off = save("cts_zonetype_config", "T2", "0", null);
        Object inUse = save("cts_zonetype_config", "T3", "1", null);
        save("cts_zone", "Z1", "1", inUse);
        save("cts_zone", "Z2", "0", free);
        ListView view = AddressListPluginTest.list("cts_zonetype_config");

        // Selection indices follow the list order T1, T2, T3, so index 0 is free and indices 1 and
        // 2 are off and inUse.
        view.select(0);
        view.invokeOperation("disable");
        assertEquals("0", enable(free));
        assertEquals("T1", BusinessDataServiceHelper.loadSingle(free, "cts_zonetype_config").getString("number"), "only enable is written");
        assertEquals("success: 禁用成功。", view.messages.get(0));

        view.select(1, 2);
        view.invokeOperation("disable");
        assertEquals("1", enable(inUse));
        assertEquals("error: T2: 数据已为禁用状态。; T3: 存在可用的区域，请先禁用该类型的区域。", view.messages.get(1));
        assertEquals("0", enable(off));
    }
}

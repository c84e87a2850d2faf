/*
 * Tests the save operation on telephone formats, run through OperationServiceHelper so its
 * validators apply. A valid save stamps new and changed rows with telmodifier and telmodifytime. A
 * record whose rows were all removed is deleted instead of saved. Refusals report 1-based row
 * numbers, and a refused batch leaves every record as it was.
 */
package kd.bos.phone.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Db;

class TelephoneFormatServicePluginTest {

    @BeforeEach
    void reset() {
        Db.reset();
    }

    private static OperationResult save(DynamicObject... formats) {
        // The operation result is returned rather than thrown, so tests can check isSuccess and
        // read the messages.
        return OperationServiceHelper.executeOperate("save", "cts_telephoneformat", formats, OperateOption.create());
    }

    /** Adds a row: country, digits, checked, system. */
    private static void row(DynamicObject format, String country, String digit, boolean check, boolean system) {
        // Every row gets segment 130-139; only country, digits and the two flags vary.
        DynamicObject row = format.getDynamicObjectCollection("entryentity").addNew();
        row.set("countryid", country);
        row.set("digit", digit);
        row.set("segment", "130-139");
        row.set("ischeck", check);
        row.set("issystem", system);
    }

    private static String refusal(DynamicObject... formats) {
        OperationResult result = save(formats);
        assertFalse(result.isSuccess());
        // Asserts the save failed and returns its first error message.
        return result.getAllErrorOrValidateInfo().get(0).getMessage();
    }

    @Test
    void savesNewStampsChangedRowsAndDeletesWhenEmpty() {
        DynamicObject format = BusinessDataServiceHelper.newDynamicObject("cts_telephoneformat");
        row(format, "1000001", "11", true, true);
        row(format, "1000002", "10", true, false);
        assertTrue(save(format).isSuccess());
        long id = (Long) format.getPkValue();

        DynamicObject edited = BusinessDataServiceHelper.loadSingle(id, "cts_telephoneformat");
        edited.getDynamicObjectCollection("entryentity").get(1).set("digit", "8,10");
        row(edited, "1000003", "9", false, false);
        assertTrue(save(edited).isSuccess());
        DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(id, "cts_telephoneformat").getDynamicObjectCollection("entryentity");
        assertEquals(3, rows.size());
        // Row 0 was not changed, so it has no stamp. Edited row 1 and added row 2 are stamped.
        assertEquals(0L, rows.get(0).getLong("telmodifier"));
        assertNull(rows.get(0).getDate("telmodifytime"));
        assertEquals("8,10", rows.get(1).getString("digit"));
        assertEquals(1L, rows.get(1).getLong("telmodifier"));
        assertNotNull(rows.get(2).getDate("telmodifytime"));

        DynamicObject emptied = BusinessDataServiceHelper.loadSingle(id, "cts_telephoneformat");
        // Clearing every row and saving deletes the whole record.
        emptied.getDynamicObjectCollection("entryentity").clear();
        assertTrue(save(emptied).isSuccess());
        assertNull(BusinessDataServiceHelper.loadSingle(id, "cts_telephoneformat"));
    }

    @Test
    void validatorRefusesEmptyNewRecordMissingCountryAndSecondCheckForACountry() {
        DynamicObject format = BusinessDataServiceHelper.newDynamicObject("cts_telephoneformat");
        // A new record with no rows is refused.
        assertEquals("请填写手机号格式信息。", refusal(format));

        row(format, "", "11", true, true);
        row(format, "1000001", "11", false, false);
        row(format, "", "11", true, false);
        // Rows 1 and 3 both lack a country, but only row 3 is reported; row 1 is a system row.
        assertEquals("第3行: 国家/地区为空，请输入。", refusal(format));

        format.getDynamicObjectCollection("entryentity").get(2).set("countryid", "1000002");
        row(format, "1000001", "11", true, false);
        row(format, "1000002", "11", true, false);
        // Checked rows by country: row 3 and row 5 are both 1000002, so both are named. 1000001
        // has only row 4 checked, because row 2 is unchecked.
        assertEquals("第3、5行: 每个国家或地区只能启用一个校验。", refusal(format));
        // No refused attempt stored anything.
        assertEquals(0, BusinessDataServiceHelper.load("cts_telephoneformat", "id", null).length);
    }

    @Test
    void batchSaveValidatesDeletesAndStampsEveryRecord() {
        long[] ids = new long[2];
        for (int i = 0; i < 2; i++) {
            DynamicObject format = BusinessDataServiceHelper.newDynamicObject("cts_telephoneformat");
            // The two records use countries 1000001 and 1000002.
            row(format, "100000" + (i + 1), "11", true, false);
            assertTrue(save(format).isSuccess());
            ids[i] = (Long) format.getPkValue();
        }
        DynamicObject emptied = BusinessDataServiceHelper.loadSingle(ids[0], "cts_telephoneformat");
        emptied.getDynamicObjectCollection("entryentity").clear();
        DynamicObject edited = BusinessDataServiceHelper.loadSingle(ids[1], "cts_telephoneformat");
        row(edited, "", "9", true, false);
        // The row number is counted within the edited record, where the added row is row 2. The
        // whole batch is refused, so the emptied record survives.
        assertEquals("第2行: 国家/地区为空，请输入。", refusal(emptied, edited));
        assertNotNull(BusinessDataServiceHelper.loadSingle(ids[0], "cts_telephoneformat"));

        edited.getDynamicObjectCollection("entryentity").get(1).set("countryid", "1000003");
        // Once the country is filled, the same batch deletes the emptied record and stamps the
        // added row.
        assertTrue(save(emptied, edited).isSuccess());
        assertNull(BusinessDataServiceHelper.loadSingle(ids[0], "cts_telephoneformat"));
        DynamicObject added = BusinessDataServiceHelper.loadSingle(ids[1], "cts_telephoneformat").getDynamicObjectCollection("entryentity").get(1);
        assertEquals(1L, added.getLong("telmodifier"));
        assertNotNull(added.getDate("telmodifytime"));
    }
}

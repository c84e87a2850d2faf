/*
 * Tests the telephone-format form against one stored record that reset seeds with a system CN row
 * and a plain US row. The form opens with no primary key and shows that stored record. The tests
 * cover the segment picker, the checks on the digit field, refusal to delete system rows, and the
 * row stamp written on save.
 */
package kd.bos.phone.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Db;

class TelephoneFormatFormPluginTest {

    /**
     * Primary key of the seeded record, read back after each save.
     */
    private long id;

    @BeforeEach
    void reset() {
        Db.reset();
        DynamicObject format = BusinessDataServiceHelper.newDynamicObject("cts_telephoneformat");
        DynamicObjectCollection rows = format.getDynamicObjectCollection("entryentity");
        DynamicObject system = rows.addNew();
        system.set("countryid", "CN");
        system.set("digit", "11");
        system.set("segment", "130-139");
        system.set("ischeck", true);
        system.set("issystem", true);
        rows.addNew().set("countryid", "US");
        SaveServiceHelper.save(new DynamicObject[]{format});
        // The key is only available after the save has assigned it.
        id = (Long) format.getPkValue();
    }

    private static FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cts_telephoneformat");
        return FormView.open(parameter, null);
    }

    @Test
    void editsTheStoredFormatAndItsSegmentsThenSaves() {
        FormView view = open();
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("130-139", view.getModel().getValue("segment", 0));

        // Row 0 is a system row, so clicking its segment opens nothing. Row 1 opens the segment
        // picker as the first child.
        view.cellClick("entryentity", "segment", 0);
        assertTrue(view.children.isEmpty(), "a system row keeps its segments");
        view.cellClick("entryentity", "segment", 1);
        FormView picker = view.children.get(0);
        // One range from 201 to 209 is written back as "201-209".
        picker.getModel().createNewEntryRow("entryentity");
        picker.getModel().setValue("from", 201, 0);
        picker.getModel().setValue("to", 209, 0);
        picker.click("btnok");
        assertEquals("201-209", view.getModel().getValue("segment", 1));

        // "4, 11" is stored as "4,11", with the space removed.
        view.getModel().setValue("digit", "4, 11", 1);
        view.invokeOperation("save");

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(id, "cts_telephoneformat");
        DynamicObject row = saved.getDynamicObjectCollection("entryentity").get(1);
        assertEquals("4,11", row.getString("digit"));
        assertEquals("201-209", row.getString("segment"));
        // Only the changed row is stamped; the untouched system row keeps 0.
        assertEquals(1L, row.getLong("telmodifier"), "a changed row is stamped");
        assertEquals(0L, saved.getDynamicObjectCollection("entryentity").get(0).getLong("telmodifier"));
    }

    @Test
    void digitAcceptsOneToTwentyAndSystemRowsCannotBeDeleted() {
        FormView view = open();
        // Digits are comma-separated integers from 1 to 20. Each wrong value clears the cell to
        // "": 0 and 21 are out of range, 05 has a leading zero, "4,,11" has an empty item, and "a"
        // is not a number.
        view.getModel().setValue("digit", "20,1", 1);
        assertEquals("20,1", view.getModel().getValue("digit", 1));
        for (String wrong : new String[]{"0", "21", "05", "4,,11", "a"}) {
            view.getModel().setValue("digit", wrong, 1);
            assertEquals("", view.getModel().getValue("digit", 1), wrong);
        }
        assertEquals("tip: 仅允许录入1-20的整数，多个值请以'，'分隔。", view.messages.get(0));

        // Deleting the current row, a system row, is refused, and both rows remain.
        view.getModel().setEntryCurrentRowIndex("entryentity", 0);
        view.invokeOperation("deleteentry");
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("error: 预置数据不可删除。", view.messages.get(view.messages.size() - 1));
    }
}

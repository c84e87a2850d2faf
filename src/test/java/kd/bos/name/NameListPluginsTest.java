/*
 * Tests the list plug-ins of name structures and name formats. Each test saves records whose
 * numbers start with ZZ, opens the entity's list, selects the last rows and invokes an operation.
 * It then checks which records were changed and the single error message shown.
 */
package kd.bos.name;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Db;

class NameListPluginsTest {

    @BeforeEach
    void reset() {
        Db.reset();
    }

    private static ListView list(String entity) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entity);
        return ListView.open(parameter, null);
    }

    /**
     * The number gets the ZZ prefix, at most one extra field is set, and the record is saved at
     * once so its primary key is assigned.
     */
    private static DynamicObject save(String entity, String number, String field, Object value) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        object.set("number", "ZZ" + number);
        if (field != null) {
            object.set(field, value);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    @Test
    void structureDeleteAsksThenRefusesReferencedAndPresetStructures() {
        DynamicObject free = save("cts_nameconfigstruct", "1", null, null);
        DynamicObject preset = save("cts_nameconfigstruct", "2", "issystem", true);
        DynamicObject used = save("cts_nameconfigstruct", "3", null, null);
        // A format whose nameconfig is the third structure makes that structure referenced.
        save("cts_nameconfigformat", "F", "nameconfig", used);
        ListView view = list("cts_nameconfigstruct");
        int rows = view.getBillList().getRows().size();
        // rows - 3 to rows - 1 select the three structures just saved, which the test expects to
        // be listed last.
        view.select(rows - 3, rows - 2, rows - 1);

        // Delete first asks for confirmation; nothing is removed until the Yes answer.
        view.invokeOperation("delete");
        assertNotNull(BusinessDataServiceHelper.loadSingle(free.getPkValue(), "cts_nameconfigstruct"), "nothing before the answer");
        view.answer(MessageBoxResult.Yes);

        assertNull(BusinessDataServiceHelper.loadSingle(free.getPkValue(), "cts_nameconfigstruct"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(preset.getPkValue(), "cts_nameconfigstruct"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(used.getPkValue(), "cts_nameconfigstruct"));
        // One message lists each refused record by number with its reason: the referenced ZZ3
        // first, then the preset ZZ2.
        assertEquals("error: ZZ3: 已经被引用，不可删除。; ZZ2: 预置数据不可删除。", view.messages.get(0));
    }

    @Test
    void formatDisableRefusesGlobalAndCountryDefaults() {
        DynamicObject global = save("cts_nameconfigformat", "1", "isglobaldefault", true);
        DynamicObject countryDefault = save("cts_nameconfigformat", "2", null, null);
        // The country-default row is added after the first save, so the record is saved again
        // below.
        DynamicObject row = countryDefault.getDynamicObjectCollection("entryentity1").addNew();
        row.set("country", 1000001L);
        row.set("isdefault", true);
        DynamicObject plain = save("cts_nameconfigformat", "3", null, null);
        SaveServiceHelper.save(new DynamicObject[]{countryDefault});
        ListView view = list("cts_nameconfigformat");
        int rows = view.getBillList().getRows().size();

        // Each default format is disabled in a separate attempt; the refusal checked below is the
        // second recorded message.
        for (int defaultRow : new int[]{rows - 3, rows - 2}) {
            view.select(defaultRow);
            view.invokeOperation("disable");
        }
        view.select(rows - 1);
        view.invokeOperation("disable");

        assertEquals("error: 不允许禁用全局默认格式/国家地区默认格式。", view.messages.get(1));
        // Both defaults stay enabled ("1") and only the plain format becomes "0".
        assertEquals("1", BusinessDataServiceHelper.loadSingle(global.getPkValue(), "cts_nameconfigformat").getString("enable"));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(countryDefault.getPkValue(), "cts_nameconfigformat").getString("enable"));
        assertEquals("0", BusinessDataServiceHelper.loadSingle(plain.getPkValue(), "cts_nameconfigformat").getString("enable"));
    }
}

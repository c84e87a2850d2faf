/*
 * Exercises the cts_zone form. It covers the parent lookup filtered by zone type, the condition
 * filter grid that is stored as JSON on save and rebuilt on open, and the default dates and type
 * of a new zone. save() inserts fixture records and is shared with the other zone tests by static
 * import. open() shows the form as new, or in edit status when given a primary key, and passes
 * extra custom parameters as key/value pairs.
 */
package kd.bos.address.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Db;

class ZoneFormPluginTest {

    @BeforeEach
    void reset() {
        Db.reset();
    }

    /**
     * Creates and saves a record whose number and name are both number. values are read in
     * key/value pairs, so ("zonetype", id) sets zonetype; an odd-length array throws
     * ArrayIndexOutOfBoundsException on the last key. Returns the generated primary key as a long.
     */
    static long save(String entity, String number, Object... values) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        object.set("number", number);
        object.set("name", number);
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return (Long) object.getPkValue();
    }

    /**
     * Midnight of the given date in the JVM default zone, as a java.util.Date, so it compares
     * equal to dates stored at day start.
     */
    static Date day(int year, int month, int day) {
        return Date.from(LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static FormView open(Object pk, Object... params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cts_zone");
        if (pk != null) {
            parameter.setPkId(pk);
            parameter.setStatus(OperationStatus.EDIT);
        }
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return FormView.open(parameter, null);
    }

    /**
     * Sorted numbers of the rows, so lookup results compare regardless of their order.
     */
    private static List<String> numbers(List<DynamicObject> rows) {
        return rows.stream().map(o -> o.getString("number")).sorted().collect(Collectors.toList());
    }

    @Test
    void parentLookupByTypeAndConditionStoredOnSaveAndShownOnOpen() {
        long sales = save("cts_zonetype_config", "ZT1");
        long other = save("cts_zonetype_config", "ZT2");
        save("cts_zone", "SOUTH", "zonetype", sales);
        save("cts_zone", "HUB", "zonetype", other);
        FormView view = open(null);

        // Without a zone type, the parent lookup does not open and a tip asks for the type first.
        // Once sales is set, only SOUTH, the zone of that type, is offered.
        assertNull(view.openF7("parent", 0));
        assertEquals("tip: 请先选择区域类型。", view.messages.get(0));
        view.getModel().setValue("zonetype", sales);
        assertEquals(List.of("SOUTH"), numbers(view.openF7("parent", 0)));
        view.pick("parent", 0, "SOUTH");
        // Changing the type clears a parent picked under the old type.
        view.getModel().setValue("zonetype", other);
        assertNull(view.getModel().getValue("parent"));

        FilterGrid grid = view.getControl("filtergridap");
        // The grid offers 8 columns. The country name column allows only compare types 17 and 34,
        // and adding a row on street1 is refused with KDBizException.
        Map<String, Object> country = grid.getFilterColumns().stream()
                .filter(c -> "countryid.name".equals(c.get("fieldName"))).findFirst().get();
        assertEquals(8, grid.getFilterColumns().size());
        assertEquals("国家/地区", country.get("fieldCaption"));
        assertEquals("[17, 34]", ((List<?>) country.get("compareTypes")).stream()
                .map(t -> ((CompareTypeDto) t).getId()).collect(Collectors.toList()).toString());
        assertThrows(KDBizException.class, () -> grid.addRow("street1", "17", Arrays.asList("x")));
        // Saving with no grid rows stores an empty string rather than JSON.
        view.getModel().setValue("zonetype", sales);
        view.itemClick("tbmain", "bar_save");
        assertEquals("", BusinessDataServiceHelper.loadSingle(view.getModel().getDataEntity().getPkValue(), "cts_zone")
                .getString("conditionjson"));

        // Saves two rows and reads them back. The JSON keeps the field names, and reopening the
        // record in edit status rebuilds both rows: 17 shows as equals and 34 as not equals.
        grid.addRow("countryid.name", "17", Arrays.asList("中国", "新加坡"));
        grid.addRow("admindivisionid1.name", "34", Arrays.asList("广东"));
        view.itemClick("tbmain", "bar_save");
        Object pk = view.getModel().getDataEntity().getPkValue();
        String json = BusinessDataServiceHelper.loadSingle(pk, "cts_zone").getString("conditionjson");
        assertTrue(json.contains("\"fieldName\":\"countryid.name\""), json);

        List<SimpleFilterRow> rows = ((FilterGrid) open(pk).getControl("filtergridap")).getFilterGridState().getFilterCondition().getFilterRow();
        assertEquals("[countryid.name 等于 [中国, 新加坡], admindivisionid1.name 不等于 [广东]]", rows.toString());
    }

    @Test
    void newZoneDatesAndTypeComeFromItsParentOrTodayTo2099() {
        long sales = save("cts_zonetype_config", "ZT1");
        long south = save("cts_zone", "SOUTH", "zonetype", sales, "starttime", day(2024, 1, 1), "endtime", day(2030, 6, 30));

        // With no parent, the start is today and the end is 31 Dec 2099.
        DynamicObject plain = open(null).getModel().getDataEntity();
        assertEquals(day(LocalDate.now().getYear(), LocalDate.now().getMonthValue(), LocalDate.now().getDayOfMonth()),
                plain.getDate("starttime"));
        assertEquals(day(2099, 12, 31), plain.getDate("endtime"));

        // A parent id passed as a custom parameter makes the new zone copy that parent's dates,
        // link it as parent and take its zone type.
        DynamicObject under = open(null, "parent", south).getModel().getDataEntity();
        assertEquals(day(2024, 1, 1), under.getDate("starttime"));
        assertEquals(day(2030, 6, 30), under.getDate("endtime"));
        assertEquals(south, under.getDynamicObject("parent").getLong("id"));
        assertEquals(sales, under.getDynamicObject("zonetype").getLong("id"));
    }
}

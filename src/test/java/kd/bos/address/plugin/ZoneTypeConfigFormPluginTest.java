/*
 * Tests the cts_zonefieldmapping dialog, which maps designer fields to zone types. The dialog gets
 * three inputs: the designer's field list as context, the current mapping as a JSON value, and an
 * item id. It opens under a cts_zonetype_config view, and its close callback adds what it returns
 * to returned. The test checks the field choices, the rows loaded from value, the row checks on OK
 * and the JSON handed back.
 */
package kd.bos.address.plugin;

import static kd.bos.address.plugin.ZoneFormPluginTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.base.BaseModel;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Db;

class ZoneTypeConfigFormPluginTest {

    @BeforeEach
    void reset() {
        Db.reset();
    }

    @Test
    void mappingOffersZoneFieldsChecksRowsAndReturnsItToTheDesigner() {
        long sales = save("cts_zonetype_config", "ZT1");
        long other = save("cts_zonetype_config", "ZT2");
        FormShowParameter designer = new FormShowParameter();
        designer.setFormId("cts_zonetype_config");
        List<Object> returned = new ArrayList<>();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cts_zonefieldmapping");
        // Of the four fields, only f1 and f2 are offered. f3 names another base entity, and f4 is
        // a text field.
        parameter.setCustomParam("context", JSON.parseArray("[[{'_Type_':'BasedataField','Id':'f1','Name':'销售区域','BaseEntityId':'1TSC7NE=4=QZ'},"
                + "{'_Type_':'MulBasedataField','Id':'f2','Name':'配送区域','BaseEntityId':'1TSC7NE=4=QZ'},"
                + "{'_Type_':'BasedataField','Id':'f3','Name':'客户','BaseEntityId':'X'},{'_Type_':'TextField','Id':'f4','Name':'备注'}]]"));
        // The value maps f1 to the sales type, so the dialog opens with one row for it; alias
        // holds the shown label.
        parameter.setCustomParam("value", "{\"f1\":\"" + sales + "\",\"alias\":\"销售区域(ZT1)\"}");
        parameter.setCustomParam("itemId", "item1");
        parameter.setCloseCallBack(new CloseCallBack(new AbstractFormPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent e) {
                returned.add(e.getReturnData());
            }
        }, "zone"));
        FormView view = FormView.open(parameter, FormView.open(designer, null));
        BaseModel model = view.getModel();

        assertEquals("f1,f2", view.getComboItems("zonefield").stream().map(i -> i.getValue()).collect(Collectors.joining(",")));
        assertEquals(1, model.getEntryRowCount("entryentity"));
        assertEquals(sales, model.getEntryRowEntity("entryentity", 0).getDynamicObject("zonetype").getLong("id"));

        // The new row is checked on every OK: first a missing field, then a missing type, then f1
        // repeating row 0. Each check stops the close with its tip.
        int row = model.createNewEntryRow("entryentity");
        view.click("btnok");
        model.setValue("zonefield", "f1", row);
        view.click("btnok");
        model.setValue("zonetype", other, row);
        view.click("btnok");
        assertEquals(List.of("tip: 请填写“区域字段”。", "tip: 请填写“区域类型”。", "tip: “区域字段”不能重复。"), view.messages,
                "a new row's zone field starts unchosen");
        assertFalse(view.isClosed());

        // With row 1 on f2, the dialog closes. It returns itemId, an alias that joins each field
        // name with its type number in parentheses, and value as a JSON string holding each
        // field's type id plus the alias.
        model.setValue("zonefield", "f2", 1);
        view.click("btnok");
        assertTrue(view.isClosed());
        Map<?, ?> result = (Map<?, ?>) ((List<?>) returned.get(0)).get(0);
        assertEquals("item1", result.get("itemId"));
        assertEquals("销售区域(ZT1),配送区域(ZT2)", result.get("alias"));
        assertEquals(JSON.parseObject("{\"f1\":\"" + sales + "\",\"f2\":\"" + other + "\",\"alias\":\"销售区域(ZT1),配送区域(ZT2)\"}"),
                JSON.parseObject((String) result.get("value")));
    }
}

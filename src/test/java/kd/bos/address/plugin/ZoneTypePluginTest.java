/*
 * Checks that each new cts_zonetype_config form takes the next six-digit number when it opens. A
 * second form opened later gets 000002, while the first keeps 000001, and the form is shown modal.
 */
package kd.bos.address.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Db;

class ZoneTypePluginTest {

    @BeforeEach
    void reset() {
        Db.reset();
    }

    @Test
    void newZoneTypesGetTheNextNumberAndOpenModal() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cts_zonetype_config");
        FormView first = FormView.open(parameter, null);
        FormShowParameter second = new FormShowParameter();
        second.setFormId("cts_zonetype_config");

        assertEquals("000002", FormView.open(second, null).getModel().getValue("number"));
        assertEquals("000001", first.getModel().getValue("number"));
        assertEquals(ShowType.Modal, first.getShowType());
    }
}

/*
 * Tests the form plug-in of "cts_telephone_segment" by opening the form with a "segment" custom
 * parameter, then checking the entry grid "entryentity" and the texts of the F7 selected list
 * "f7selectedlistap". Each test starts from Db.reset(). Opening with "130-139,150,130-135" gives
 * two rows: the second 130 range replaces the first range's "to". Edits that break the rules are
 * undone and a tip is added to view.messages.
 */
package kd.bos.phone.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.FormShowParameter;
import kd.bos.list.F7SelectedList;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Db;

class TelephoneSegmentPluginTest {

    @BeforeEach
    void reset() {
        Db.reset();
    }

    static FormView openPicker(String segment) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cts_telephone_segment");
        parameter.setCustomParam("segment", segment);
        return FormView.open(parameter, null);
    }

    /**
     * Joins the texts of the selected-list items with commas, so the list can be compared with the
     * segment string it was built from.
     */
    private static String listed(FormView view) {
        return ((F7SelectedList) view.getControl("f7selectedlistap")).getItems().stream().map(ValueTextItem::getText)
                .collect(Collectors.joining(","));
    }

    @Test
    void opensWithTheSegmentsAsRowsAndItems() {
        FormView view = openPicker("130-139,150,130-135");

        assertEquals(2, view.getModel().getEntryRowCount("entryentity"), "a repeated from keeps its last to");
        assertEquals(135, view.getModel().getValue("to", 0));
        assertEquals(150, view.getModel().getValue("from", 1));
        assertEquals("130-139,150,130-135", listed(view));
    }

    @Test
    void refusesFromAboveToAndUnequalLengths() {
        FormView view = openPicker("130-139");

        // 140 is above the row's "to" of 139, so the value is refused: "from" reads 0 and the
        // first tip message is recorded.
        view.getModel().setValue("from", 140, 0);
        assertEquals(0, view.getModel().getValue("from", 0));
        assertEquals("tip: “从”应当小于等于“至”。", view.messages.get(0));

        view.getModel().setValue("to", 1399, 0);
        // 99 has two digits and the "to" of 1399 has four, so the length check refuses it and adds
        // a second tip. The list then shows only 1399.
        view.getModel().setValue("from", 99, 0);
        assertEquals(0, view.getModel().getValue("from", 0));
        assertEquals("tip: “从”和“至”的长度应当一致。", view.messages.get(1));
        assertEquals("1399", listed(view));
    }
}

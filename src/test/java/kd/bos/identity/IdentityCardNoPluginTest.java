/*
 * Opens the personal-identity form cts_personal_identity to check entry serial numbers, status and
 * locking around save. Two rows sharing serial 01 make save show a tip and store nothing. After
 * the clash is fixed and row 1 is marked issystem, save stores status C. Reopening in edit mode
 * hides the save items and locks number and the system row. A text Client that edits row 0 and
 * tries both save paths leaves the stored serial unchanged.
 */
package kd.bos.identity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.client.Client;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Db;

class IdentityCardNoPluginTest {

    @BeforeEach
    void reset() {
        Db.reset();
    }

    /**
     * A null pk opens a new record; any other value loads that record in edit status.
     */
    private static FormView open(Object pk) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("cts_personal_identity");
        if (pk != null) {
            parameter.setPkId(pk);
            parameter.setStatus(OperationStatus.EDIT);
        }
        return FormView.open(parameter, null);
    }

    @Test
    void saveRefusesARepeatedSerialNumberAndOtherwiseSetsStatusC() {
        FormView view = open(null);
        view.getModel().setValue("number", "ID01");
        view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("serialno", "01", 0);
        view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("serialno", "01", 1);

        view.invokeOperation("save");

        assertEquals("tip: 01:单据体编号重复。", view.messages.get(0));
        assertFalse(BusinessDataServiceHelper.load("cts_personal_identity", "id", null).length > 0);

        view.getModel().setValue("serialno", "02", 1);
        view.getModel().setValue("issystem", true, 1);
        view.invokeOperation("save");

        Object pk = view.getModel().getDataEntity().getPkValue();
        assertEquals("C", BusinessDataServiceHelper.loadSingle(pk, "cts_personal_identity").getString("status"));

        FormView reopened = open(pk);
        assertFalse(reopened.isVisible("bar_save"));
        assertFalse(reopened.isVisible("advconbaritemap1"));
        assertFalse(reopened.isEnabled("number", -1));
        assertFalse(reopened.isEnabled("serialno", 1), "the system row is locked");
        assertTrue(reopened.isEnabled("serialno", 0), "other rows stay open");

        // The client writes to a discarded stream; only the stored record is checked after the
        // script runs.
        Client client = new Client(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        for (String line : new String[]{"open cts_personal_identity " + pk, "set serialno 03 0", "click bar_save", "item tbmain bar_save"}) {
            client.act(line);
        }
        assertEquals("01", BusinessDataServiceHelper.loadSingle(pk, "cts_personal_identity").getDynamicObjectCollection("entryentity")
                .get(0).getString("serialno"), "the hidden save button can't be pressed");
    }
}

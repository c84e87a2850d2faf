/*
 * Drives the exchange-rate bill form test_exratebill through FormView, BaseModel and a text Client
 * to check how header and entry rates are looked up, locked and shown. Before each test, reset
 * seeds three currencies and two rate tables, BOOK editable and FIXED not, plus dated rates into
 * CNY. Helpers save rows, fill the header fields and compare rates by value. Each test then
 * changes currency, table, date, quotation or the platform parameter and reads back the rate,
 * quotation, enabled and visible state.
 */
package kd.bos.exrate.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.client.Client;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.mvc.base.BaseModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Db;

class ExchangeRateHandlePluginTest {

    /**
     * Fixed ids for the seeded currencies and tables; every seeded rate targets CNY, so tests vary
     * only the source currency and the table.
     */
    private static final long USD = 1, CNY = 2, EUR = 3, BOOK = 11, FIXED = 12;

    @BeforeEach
    void reset() {
        Db.reset();
        save("bd_currency", "id", USD, "number", "USD");
        save("bd_currency", "id", CNY, "number", "CNY");
        save("bd_currency", "id", EUR, "number", "EUR");
        save("bd_exratetable", "id", BOOK, "number", "BOOK", "allowedit", true);
        save("bd_exratetable", "id", FIXED, "number", "FIXED", "allowedit", false);
        // Two USD dates in BOOK let a date change switch between 7.1 and 7.2; EUR is the only rate
        // stored with quotation 1.
        rate(USD, BOOK, "2024-01-01", "7.1", "0");
        rate(USD, BOOK, "2024-03-01", "7.2", "0");
        rate(EUR, BOOK, "2024-01-01", "0.128", "1");
        rate(USD, FIXED, "2024-01-01", "7.0", "0");
    }

    /**
     * Takes alternating field name and value pairs, so values needs an even length; an odd count
     * fails with an index error on values[i + 1].
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }

    private static void rate(long from, long table, String date, String value, String quotation) {
        save("bd_exrate", "orgcurrency", from, "tarcurrency", CNY, "exratetable", table, "effdate", date,
                "excval", new BigDecimal(value), "quotation", quotation);
    }

    /** The platform parameter; precision 4 for USD/CNY. */
    private static void param(boolean indirect, boolean precisionControl) {
        // Tests that never call this open the form with no bd_exrateparam row saved.
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("bd_exrateparam");
        param.set("indirectconversion", indirect);
        param.set("precisioncontrol", precisionControl);
        param.set("showtailzero", true);
        DynamicObject pair = param.getDynamicObjectCollection("precisions").addNew();
        pair.set("oricurrency", USD);
        pair.set("tarcurrency", CNY);
        pair.set("precision", 4);
        SaveServiceHelper.save(new DynamicObject[]{param});
    }

    private static FormView open() {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("test_exratebill");
        return FormView.open(parameter, null);
    }

    private static BaseModel header(FormView view, long currency, String date) {
        BaseModel model = view.getModel();
        // Currency is set last, so the asserts after header() read the rate once target, table and
        // date are all in place.
        model.setValue("tarcurrency", CNY);
        model.setValue("exratetable", BOOK);
        model.setValue("exratedate", date);
        model.setValue("currency", currency);
        return model;
    }

    private static void assertRate(String expected, Object actual, String... why) {
        // Uses compareTo rather than equals, so 7.1 and 7.100000 count as equal despite their
        // different scale.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), "rate " + actual + " " + String.join("", why));
    }

    /**
     * The rate is the latest BOOK entry on or before the date. For 2024-02-10 that is the
     * 2024-01-01 value 7.1, and for 2024-03-05 it is 7.2. Switching to FIXED gives 7.0 and locks
     * the field. Choosing CNY, which is the target currency itself, gives 1 and keeps quotation
     * locked.
     */
    @Test
    void headerRateFollowsCurrencyTableAndDateAndLocksByTable() {
        FormView view = open();
        BaseModel model = view.getModel();
        assertNull(model.getValue("exrate"), "a new record without inputs has no rate");
        assertNull(model.getValue("quotation"));
        assertFalse(view.isEnabled("exrate", -1));
        assertFalse(view.isEnabled("quotation", -1));

        header(view, USD, "2024-02-10");
        assertRate("7.1", model.getValue("exrate"));
        assertEquals("0", model.getValue("quotation"));
        assertTrue(view.isEnabled("exrate", -1), "the BOOK table allows edits");

        model.setValue("exratedate", "2024-03-05");
        assertRate("7.2", model.getValue("exrate"));

        model.setValue("exratetable", FIXED);
        assertRate("7.0", model.getValue("exrate"));
        assertFalse(view.isEnabled("exrate", -1), "the FIXED table does not");

        model.setValue("currency", CNY);
        assertRate("1", model.getValue("exrate"));
        assertFalse(view.isEnabled("quotation", -1));
    }

    /**
     * Each entry row looks up its own currency and date under the header table. A fresh row shows
     * 0 and stays locked. EUR on 2024-02-01 takes BOOK's EUR rate 0.128 with quotation 1, and a
     * batch-created USD row on 2024-03-02 gets 7.2. Changing the header table to FIXED recomputes
     * every row.
     */
    @Test
    void entryRatesFollowRowAndHeaderChangesAndNewRows() {
        param(true, false);
        FormView view = open();
        BaseModel model = header(view, USD, "2024-02-10");
        model.createNewEntryRow("entryentity");
        assertRate("0", model.getValue("entryexrate", 0));
        assertFalse(view.isEnabled("entryexrate", 0), "an empty row is locked");

        model.setValue("entrycurrency", EUR, 0);
        model.setValue("entrydate", "2024-02-01", 0);
        assertRate("0.128", model.getValue("entryexrate", 0));
        assertEquals("1", model.getValue("entryquotation", 0));
        assertTrue(view.isEnabled("entryexrate", 0));

        model.batchCreateNewEntryRow("entryentity", new TableValueSetter("entrycurrency", "entrydate").addRow(USD, "2024-03-02"));
        assertRate("7.2", model.getValue("entryexrate", 1));

        model.setValue("exratetable", FIXED);
        // A row with no matching rate reads 0, whereas the header reads null in the same case.
        assertRate("0", model.getValue("entryexrate", 0), "no EUR rate in FIXED");
        assertRate("7.0", model.getValue("entryexrate", 1));
        assertFalse(view.isEnabled("entryexrate", 1));
    }

    /**
     * With indirect conversion on, flipping quotation inverts the rate and cuts it to the pair's
     * precision of 4: 1 / 7.2 = 0.13888… becomes 0.1389. Going back to 0 restores 7.2 rather than
     * 1 / 0.1389. For the EUR row stored with quotation 1, switching to 0 gives 1 / 0.128 =
     * 7.8125.
     */
    @Test
    void quotationSwitchRecomputesTheRateTheOtherWay() {
        param(true, true);
        FormView view = open();
        BaseModel model = header(view, USD, "2024-03-05");
        model.setValue("quotation", "1");
        assertRate("0.1389", model.getValue("exrate"));
        model.setValue("quotation", "0");
        assertRate("7.2", model.getValue("exrate"));

        model.createNewEntryRow("entryentity");
        model.setValue("entrycurrency", EUR, 0);
        model.setValue("entrydate", "2024-03-05", 0);
        model.setValue("entryquotation", "0", 0);
        assertRate("7.8125", model.getValue("entryexrate", 0));
    }

    @Test
    void copiedRecordRecomputesItsRates() {
        FormView view = open();
        BaseModel model = header(view, USD, "2024-02-10");
        model.createNewEntryRow("entryentity");
        model.setValue("entrycurrency", USD, 0);
        model.setValue("entrydate", "2024-02-10", 0);
        // The record is saved with 7.1; the 2024-02-05 rate of 7.15 is added only afterwards, so a
        // copy that kept the stored values would still show 7.1.
        view.invokeOperation("save");
        rate(USD, BOOK, "2024-02-05", "7.15", "0");

        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("test_exratebill");
        // The copy starts with pk 0 and recomputes both the header and the entry rate from the
        // current table, picking up 7.15, while the stored original keeps 7.1.
        FormView copy = FormView.copy(parameter, model.getDataEntity().getPkValue(), null);
        assertEquals(0L, copy.getModel().getDataEntity().getPkValue());
        assertRate("7.15", copy.getModel().getValue("exrate"));
        assertRate("7.15", copy.getModel().getValue("entryexrate", 0));
        assertTrue(copy.isEnabled("exrate", -1));
        assertRate("7.1", BusinessDataServiceHelper.loadSingle(model.getDataEntity().getPkValue(), "test_exratebill").get("exrate"));

        copy.invokeOperation("save");
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(copy.getModel().getDataEntity().getPkValue(), "test_exratebill");
        assertRate("7.15", saved.get("exrate"), "the copy saves as a new record");
        assertRate("7.15", saved.getDynamicObjectCollection("entryentity").get(0).get("entryexrate"));
    }

    @Test
    void theClientShowsRatesWithTailZerosWhenTheParameterAsks() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Client client = new Client(new PrintStream(out, true, StandardCharsets.UTF_8));
        String input = "open test_exratebill,pick tarcurrency CNY,pick exratetable BOOK,set exratedate 2024-02-10,pick currency USD,"
                + "addrow entryentity,pick entrycurrency USD 0,set entrydate 2024-02-10 0,show";
        // Each comma-separated piece is one client command; an entry row is addressed by a
        // trailing index, here 0.
        Arrays.stream(input.split(",")).forEach(client::act);
        param(true, true);
        Arrays.stream(input.split(",")).forEach(client::act);
        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("exrate: 7.1\n") && shown.contains("entryexrate=7.1\n"), shown);
        assertTrue(shown.contains("exrate: 7.100000\n") && shown.contains("entryexrate=7.1000\n"), shown);
    }

    /**
     * Without a parameter both quotation fields are hidden and the view makes no client call. With
     * precision control on, binding sends exactly two calls: a metadata update for the header rate
     * and a column-editor update for the entry rate, each setting sz to false.
     */
    @Test
    void bindingHidesQuotationWithoutIndirectConversionAndDropsTailZerosUnderPrecisionControl() {
        FormView plain = open();
        assertFalse(plain.isVisible("quotation"));
        assertFalse(plain.isVisible("entryquotation"));
        assertTrue(plain.clientCalls.isEmpty());

        param(true, true);
        FormView view = open();
        assertTrue(view.isVisible("quotation"));
        assertEquals(List.of("exrate.metadata{item={sz=false}}", "entryentity.setColEditorProp[entryexrate, sz, false]"),
                view.clientCalls);
    }

    /**
     * Under precision control a rate with more decimals than allowed gives 0 instead of being
     * rounded. 7.12345 has five decimals against the USD/CNY pair's four, and EUR's 1.1234567 has
     * seven against the field's six. A date before every rate gives a null rate but quotation 0; a
     * null date also leaves quotation null and locks the rate.
     */
    @Test
    void precisionCutAndMissingRates() {
        rate(USD, FIXED, "2024-02-01", "7.12345", "0");
        rate(EUR, FIXED, "2024-02-01", "1.1234567", "0");
        FormView view = open();
        BaseModel model = header(view, USD, "2024-02-10");
        model.setValue("exratetable", FIXED);
        assertRate("7.12345", model.getValue("exrate"), "no precision control");

        // Indirect conversion is off and precision control on; the later date of 2024-02-11 still
        // finds the 2024-02-01 FIXED rates.
        param(false, true);
        model.setValue("exratedate", "2024-02-11");
        assertRate("0", model.getValue("exrate"), "more decimals than the pair's 4");
        model.setValue("currency", EUR);
        assertRate("0", model.getValue("exrate"), "more decimals than the field's 6");

        model.setValue("exratedate", "2023-12-31");
        assertNull(model.getValue("exrate"), "a date before any rate");
        assertEquals("0", model.getValue("quotation"));
        model.setValue("exratedate", null);
        assertNull(model.getValue("quotation"), "a missing input");
        assertFalse(view.isEnabled("exrate", -1));
    }
}

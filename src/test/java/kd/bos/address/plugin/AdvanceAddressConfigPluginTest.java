/*
 * Drives the cts_advance_address form through its view and model to check how it behaves. The
 * tests cover the combo choices and panels shown for the preset record, the confirmations around
 * the feature switch, the checks run on save, the map connection test and the background data
 * initialisation. Each test opens a fresh view with open(), edits it through BaseModel, fires
 * operations with invokeOperation and answers a pending dialog with answer. The assertions read
 * the newest entry of view.messages or the first of view.confirms. What got stored is read back
 * with BusinessDataServiceHelper, or with raw SQL through rows().
 */
package kd.bos.address.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.base.BaseModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.standin.Db;
import kd.bos.workflow.engine.msg.info.MessageInfo;

class AdvanceAddressConfigPluginTest {

    /**
     * Primary key of the record the form loads on open; tests reload it to see what save and
     * initialisation wrote.
     */
    private static final long PRESET = 1235511229410241536L;
    /**
     * Form id written into every migration row by moveRow; the initialisation results below report
     * these rows under the form test_addrmove.
     */
    private static final long TEST_FORM = 1900001L;

    @BeforeEach
    void reset() {
        // Runs before every test; the assertions on stored rows below rely on no records left over
        // from an earlier test.
        Db.reset();
    }

    /**
     * Opens the form with no primary key and no parent view; the first test shows it still loads
     * PRESET.
     */
    private static FormView open() {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("cts_advance_address");
        return FormView.open(parameter, null);
    }

    /**
     * Returns the values of a combo field's items in shown order, so tests can check both the
     * order and whether a value is offered.
     */
    private static List<String> values(FormView view, String key) {
        return view.getComboItems(key).stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    /**
     * Appends one entryentity row that names TEST_FORM and the three field keys to move: division,
     * detail text and target address. Values go to the index createNewEntryRow returns, so rows
     * keep call order: the first call fills row 0, the second row 1.
     */
    private static void moveRow(BaseModel model, String division, String detail, String address) {
        int row = model.createNewEntryRow("entryentity");
        model.setValue("billkey", TEST_FORM, row);
        model.setValue("admindivisionkey", division, row);
        model.setValue("detailaddresskey", detail, row);
        model.setValue("addresskey", address, row);
    }

    /**
     * Runs a query on the sys route and flattens the result set: the columns of a row are joined
     * by ':' and every row ends with ';'. Two rows (B1, x) and (B2, y) give "B1:x;B2:y;"; no rows
     * give "".
     */
    private static String rows(String sql) {
        return DB.query(DBRoute.of("sys"), sql, rs -> {
            StringBuilder rows = new StringBuilder();
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    rows.append(i > 1 ? ":" : "").append(rs.getString(i));
                }
                rows.append(';');
            }
            return rows.toString();
        });
    }

    @Test
    void opensThePresetRecordWithItsChoicesPanelsAndMapLock() {
        FormView view = open();
        assertEquals(PRESET, view.getModel().getDataEntity().getPkValue());
        List<String> fields = values(view, "addressconfigfield");
        // The admin division field leads the choices, while a basedata field such as countryid is
        // not offered.
        assertEquals("admindivisionid", fields.get(0));
        assertTrue(fields.containsAll(List.of("street1", "detail", "postcode1", "longitude")));
        assertFalse(fields.contains("countryid"), "basedata fields are no choice");
        assertEquals(List.of("number", "longnumber", "areacode", "zipcode"), values(view, "admindivisionnumber"));
        // Mapping row 0 holds the admin division field, so only it accepts a division number; row
        // 1 stays locked.
        assertTrue(view.isEnabled("admindivisionnumber", 0), "the division row takes a number");
        assertFalse(view.isEnabled("admindivisionnumber", 1));
        // With the feature off, the map switch and both map panels are hidden, yet the switch
        // itself (checked with row index -1) is enabled.
        assertFalse(view.isVisible("enablemap") || view.isVisible("advconap1") || view.isVisible("advconap2"));
        assertTrue(view.isEnabled("enablemap", -1));

        // Turns the feature on and stores a map row with connstatus "1", the value the connection
        // test below writes on failure, then reopens so the plugin reads the saved record.
        DynamicObject preset = BusinessDataServiceHelper.loadSingle(PRESET, "cts_advance_address");
        preset.set("enablefeature", true);
        preset.getDynamicObjectCollection("mapconfigentry").addNew().set("connstatus", "1");
        SaveServiceHelper.save(new DynamicObject[]{preset});
        view = open();
        assertTrue(view.isVisible("enablemap") && view.isVisible("advconap1"));
        assertFalse(view.isEnabled("enablemap", -1), "a failed map test locks the map switch");
        // advconap2 stays hidden because enablemap is still off; the later tests show it appears
        // once the map is enabled.
        assertFalse(view.isVisible("advconap2"));
    }

    @Test
    void featureSwitchAsksAndMappingRowsFollowTheirField() {
        FormView view = open();
        BaseModel model = view.getModel();
        // Switching the feature on asks for confirmation first; the map switch is already shown
        // while the answer is pending.
        model.setValue("enablefeature", true);
        assertEquals("本特性开启后将无法关闭，确认启用？", view.confirms.get(0)[0]);
        assertTrue(view.isVisible("enablemap"));
        // Answering No turns the switch back off and hides the map controls again.
        view.answer(MessageBoxResult.No);
        assertEquals(false, model.getValue("enablefeature"));
        assertFalse(view.isVisible("enablemap") || view.isVisible("advconap1"));

        model.setValue("enablefeature", true);
        // Answering Yes keeps the switch on and queues a follow-up prompt asking the user to
        // maintain the rows to migrate and then run data initialisation.
        view.answer(MessageBoxResult.Yes);
        assertEquals(true, model.getValue("enablefeature"));
        assertTrue(view.confirms.get(0)[0].toString().startsWith("请维护需要迁移的历史地址数据并运行【数据初始化】。"));

        // A new mapping row has no field, so its division number is locked. Choosing
        // admindivisionid unlocks it and fills the default areacode; choosing any other field
        // locks it again and clears the number.
        int row = model.createNewEntryRow("mapfieldmappingentry");
        assertFalse(view.isEnabled("admindivisionnumber", row), "a new mapping row starts locked");
        model.setValue("addressconfigfield", "admindivisionid", row);
        assertTrue(view.isEnabled("admindivisionnumber", row));
        assertEquals("areacode", model.getValue("admindivisionnumber", row));
        model.setValue("addressconfigfield", "street1", row);
        assertFalse(view.isEnabled("admindivisionnumber", row));
        assertNull(model.getValue("admindivisionnumber", row));
    }

    @Test
    void saveChecksTheNamedFormsFieldsAndTheMapMapping() {
        FormView view = open();
        BaseModel model = view.getModel();
        // Sets up three faults at once. Row 2 names billno as its division and swaps detail and
        // address, enabling the map shows advconap2, row 0 loses its division number, and the new
        // mapping row (index 3) repeats detail.
        moveRow(model, "division", "detail", "address");
        moveRow(model, "billno", "division", "detail");
        model.setValue("enablemap", true);
        assertTrue(view.isVisible("advconap2"));
        model.setValue("admindivisionnumber", "", 0);
        model.createNewEntryRow("mapfieldmappingentry");
        model.setValue("addressconfigfield", "detail", 3);

        // All faults come back in one error message with one line per rule. The record is not
        // stored: the preset still has no migration rows.
        view.invokeOperation("save");
        assertEquals("error: 请检查第2行数据：billno字段不是行政区划类型。，详细地址字段division不存在（不是文本类型），"
                + "高级地址字段detail不存在（不是地址类型）。\n地址格式字段值不能重复，请重新填写。\n"
                + "地址格式字段行政区划的行政区划编码字段必填，请重新填写。\n", view.messages.get(view.messages.size() - 1));
        assertEquals(0, BusinessDataServiceHelper.loadSingle(PRESET, "cts_advance_address").getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void connectionTestMarksEachMapRowAgainstALoopbackServer() throws Exception {
        // Port 0 lets the system pick a free port. /ok answers 200 and /down answers 503, both
        // with no body because of the length -1.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ok", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.createContext("/down", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        server.start();
        // The finally block stops the server even when an assertion fails, so no listener outlives
        // the test.
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            FormView view = open();
            BaseModel model = view.getModel();
            model.createNewEntryRow("mapconfigentry");
            model.setValue("mapkey", "k1", 0);
            model.setValue("mapurl", base + "/ok", 0);
            // One reachable row is set to connstatus "0", and the plugin offers to enable the map;
            // Yes turns enablemap on and shows advconap2.
            view.invokeOperation("conntest");
            assertEquals("0", model.getValue("connstatus", 0));
            assertEquals("连接成功。是否启用地图组件？", view.confirms.get(0)[0]);
            view.answer(MessageBoxResult.Yes);
            assertEquals(true, model.getValue("enablemap"));
            assertTrue(view.isVisible("advconap2"));

            // A second run adds a row whose URL answers 503 and a row with no map key that points
            // at /ok. Every row is tested again, and both new rows get "1". Any failure raises one
            // error, switches the map off, locks the switch and asks nothing.
            model.createNewEntryRow("mapconfigentry");
            model.setValue("mapkey", "k2", 1);
            model.setValue("mapurl", base + "/down", 1);
            model.createNewEntryRow("mapconfigentry");
            model.setValue("mapurl", base + "/ok", 2);
            view.invokeOperation("conntest");
            assertEquals(List.of("0", "1", "1"), List.of(model.getValue("connstatus", 0), model.getValue("connstatus", 1),
                    model.getValue("connstatus", 2)), "a row without key fails too");
            assertEquals("error: 连接失败，请检查接口参数。", view.messages.get(view.messages.size() - 1));
            assertEquals(false, model.getValue("enablemap"));
            assertFalse(view.isEnabled("enablemap", -1));
            assertTrue(view.confirms.isEmpty());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void dataInitialisationCommitsTheRowsAddressesInTheBackgroundOnce() throws Exception {
        FormView view = open();
        BaseModel model = view.getModel();
        // With no migration rows, initdata only tells the user to maintain the forms and fields
        // first.
        view.invokeOperation("initdata");
        assertEquals("message: 请先维护要进行初始化的单据和字段。", view.messages.get(view.messages.size() - 1));

        moveRow(model, "division", "detail", "address");
        moveRow(model, "rowdivision", "rowdetail", "rowaddress");
        // While another holder keeps the lock under this name, initdata refuses as already
        // running. The form is still saved before the refusal, so both rows are stored.
        DLock running = DLock.create("bos/cts/move_address/initData", "a run in progress");
        running.lock();
        view.invokeOperation("initdata");
        running.unlock();
        assertEquals("message: 地址数据正在初始化中，请稍后重试。", view.messages.get(view.messages.size() - 1));
        assertEquals(2, BusinessDataServiceHelper.loadSingle(PRESET, "cts_advance_address").getDynamicObjectCollection("entryentity").size(),
                "the form is saved first");

        // Counts user 1's messages before the run so the loop can spot the one the background job
        // adds; it polls every 50 ms and gives up after 20 seconds.
        int sent = MessageCenterServiceHelper.messagesOf(1L).size();
        view.invokeOperation("initdata");
        assertEquals("message: 地址数据正在后台初始化，完成后将通过消息中心通知。", view.messages.get(view.messages.size() - 1));
        long deadline = System.currentTimeMillis() + 20000;
        while (MessageCenterServiceHelper.messagesOf(1L).size() == sent && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // The message reports each row on its own line: the first synced, the second partly
        // failed.
        MessageInfo message = MessageCenterServiceHelper.messagesOf(1L).get(sent);
        assertEquals("地址数据迁移", message.getMessageTitle().getLocaleValue());
        assertEquals("表单(test_addrmove),行政区划字段(division),详细地址字段(detail)条目，同步成功。\n"
                + "表单(test_addrmove),行政区划字段(rowdivision),详细地址字段(rowdetail)条目，同步失败，部分数据同步错误。\n",
                message.getMessageContent().getLocaleValue());

        List<DynamicObject> moves = BusinessDataServiceHelper.loadSingle(PRESET, "cts_advance_address").getDynamicObjectCollection("entryentity");
        // syncstatus "2" marks the row that synced and "3" the one that partly failed.
        assertEquals(List.of("2", "3"), List.of(moves.get(0).getString("syncstatus"), moves.get(1).getString("syncstatus")));
        // Bills B1 and B2 now point at new address records that carry their detail text, the
        // source form and the division in level 3.
        assertEquals("B1:福华一路1号:test_addrmove:1440304;B2:科苑路2号:test_addrmove:1440305;", rows("select b.fbillno, a.fdetail, "
                + "a.fsource, a.fadmindivisionid3 from t_test_addrmove b join t_cts_address a on a.fid = b.faddress order by b.fbillno"));
        // B3 has no division and keeps address 0. The entry row without detail also keeps 0, which
        // is why the second migration row reports a partial failure.
        assertEquals("B3;", rows("select fbillno from t_test_addrmove where faddress = 0"), "a row without division is left alone");
        assertEquals("1910011;", rows("select fentryid from t_test_addrmoveentry where frowaddress = 0"), "a row without detail fails");
    }
}

/*
 * Tests the address entry page `address_info_page`. The page picks its country and format from
 * custom parameters or from a stored default. Switching country or format asks for confirmation
 * and rebuilds the embedded field page. The field page checks, saves and returns an address id on
 * both PC and mobile. Each test starts from a reset store holding format F2 (id 9001), so any test
 * can open the page with addrConfigId 9001. `open` and `pk` are the helpers for opening the page
 * and reading reference fields.
 */
package kd.bos.address.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.client.Client;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Db;
import kd.bos.standin.Store;

class AddressInfoBuildPluginTest {

    /**
     * CN is the country F2 lists and the one the default-country parameter later names; DEFAULT is
     * the format the page falls back to for China; F2 equals the id in formatF2's JSON.
     */
    static final long CN = 1000001L;
    static final long DEFAULT = 1234851804710225920L;
    static final long F2 = 9001L;

    @BeforeEach
    void reset() {
        // Resetting first keeps a saved default country or an enabled map from one test out of the
        // next; F2 must then be saved again because the reset clears it.
        Db.reset();
        formatF2();
    }

    /** A second format of China showing country, a required detail and a required longitude. */
    static void formatF2() {
        // The country list holds only CN, so F2 is offered only while China is chosen, which the
        // switching test relies on when it expects exactly F2 and default.
        save("cts_addressconfig", "{id:9001,number:'F2',name:'简易格式',country:[1000001],structentryentity:["
                + "{structpreconfigid:1028973702068313088,structisshow:true},"
                + "{structpreconfigid:1028973702068313112,structisshow:true,structisrequired:true},"
                + "{structpreconfigid:1028973702068313113,structisshow:true,structisrequired:true}],formatentryentity:["
                + "{formatpreconfigid:1028973702068313088,formatisinclude:true,containblank:true},"
                + "{formatpreconfigid:1028973702068313112,formatisinclude:true}]}");
    }

    static void save(String entity, String json) {
        // The JSON is turned into an object of the entity's metadata type and written with
        // Store.save directly, not through a save operation.
        Store.save(Store.fromJson(EntityMetadataCache.getDataEntityType(entity), JSON.parseObject(json)));
    }

    private static FormView open(FormShowParameter parameter, Object... params) {
        parameter.setFormId("address_info_page");
        // Varargs are read as key/value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the last key, and a non-String key throws ClassCastException.
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return FormView.open(parameter, null);
    }

    private static Object pk(FormView view, String key) {
        DynamicObject value = (DynamicObject) view.getModel().getValue(key);
        // An empty reference yields null rather than throwing, so tests can assert an unset field
        // with assertNull.
        return value == null ? null : value.getPkValue();
    }

    @Test
    void opensWithTheGivenOrDefaultCountryAndFormat680HighWithoutTheMap() {
        // No default country is stored yet, so the page opens with an empty country, no child
        // field page, and the fixed height of 680 used while the map is off.
        FormView page = open(new FormShowParameter());
        assertNull(pk(page, "country"));
        assertTrue(page.children.isEmpty());
        assertEquals("680", page.getFormShowParameter().getFormConfig().getHeight().getLocaleValue());

        // Storing the defaultcountry parameter with value 1000001 makes the next open choose CN
        // and its default format; List.of throws on null, so both keys must be set.
        save("bos_publicparameter", "{id:1,number:'defaultcountry',entity:'bd_country',value:'1000001'}");
        page = open(new FormShowParameter());
        assertEquals(List.of(CN, DEFAULT), List.of(pk(page, "country"), pk(page, "addressformat")));
        FormView fields = page.children.get(0);
        assertEquals("addressinfofieldpage", fields.getEntityId());
        assertTrue(fields.isVisible("admindivisionid3") && !fields.isVisible("street1") && !fields.isVisible("admindivisionid4"));

        // Explicit ids win over the default, and the country is passed on to the field page's
        // countryid.
        page = open(new FormShowParameter(), "countryId", "1000001", "addrConfigId", "9001");
        fields = page.children.get(0);
        assertEquals(F2, pk(page, "addressformat"));
        assertEquals(CN, pk(fields, "countryid"));
        assertTrue(fields.isVisible("longitude") && !fields.isVisible("admindivisionid1"));
        page = open(new FormShowParameter(), "countryId", "1000001", "addrConfigId", "0", "from", "HyperLink");
        assertEquals(DEFAULT, pk(page, "addressformat"), "config id 0 takes the country's default format");

        // Turning on enablemap in the advance-address record removes the fixed form height
        // entirely.
        DynamicObject advance = BusinessDataServiceHelper.loadSingle(1235511229410241536L, "cts_advance_address");
        advance.set("enablemap", true);
        Store.save(advance);
        assertNull(open(new FormShowParameter()).getFormShowParameter().getFormConfig().getHeight());
    }

    @Test
    void switchingAsksFirstOffersTheCountrysFormatsAndTheFieldPageFollows() {
        // F3 has no country, so it must not appear among the offered formats; the US country has
        // no format, so switching to it leaves the format empty.
        save("cts_addressconfig", "{id:9002,number:'F3'}");
        save("bd_country", "{id:2001,number:'US',name:'美国',enable:'1'}");
        FormView page = open(new FormShowParameter());
        // Without a country the format F7 does not open and only a tip is shown.
        assertNull(page.openF7("addressformat", 0));
        assertEquals(List.of("tip: 请选择国家/地区。"), page.messages);

        page = open(new FormShowParameter(), "countryId", "1000001", "addrConfigId", String.valueOf(DEFAULT));
        // With a format already set, the F7 first asks for confirmation and opens only after Yes;
        // element 1 of the open selection holds the offered rows, sorted here because their order
        // is not fixed.
        assertNull(page.openF7("addressformat", 0));
        assertEquals("切换格式可能清除部分字段信息，确定切换？", page.confirms.get(0)[0]);
        page.answer(MessageBoxResult.Yes);
        @SuppressWarnings("unchecked")
        List<DynamicObject> offered = (List<DynamicObject>) page.getOpenSelection()[1];
        assertEquals(List.of("F2", "default"), offered.stream().map(o -> o.getString("number")).sorted().collect(Collectors.toList()));
        page.pick("addressformat", 0, "F2");
        // Still one child after picking F2, so the old field page is replaced rather than joined
        // by a new one.
        assertEquals(1, page.children.size());
        assertEquals(F2, page.children.get(0).getFormShowParameter().getCustomParam("addrconfigid"));
        assertTrue(page.children.get(0).isVisible("longitude") && !page.children.get(0).isVisible("admindivisionid1"));

        assertNull(page.openF7("country", 0));
        assertEquals("切换国家/地区会清除地址信息，确定切换？", page.confirms.get(0)[0]);
        page.answer(MessageBoxResult.Yes);
        page.pick("country", 0, "US");
        assertNull(pk(page, "addressformat"));
        assertFalse(page.children.get(0).isVisible("detail"));

        page = open(new FormShowParameter(), "countryId", "1000001", "addrConfigId", "9001");
        // Clearing the country through the model asks nothing, yet still clears the format and
        // puts the field page into VIEW status.
        page.getModel().setValue("country", null);
        assertNull(pk(page, "addressformat"), "clearing the country clears the format");
        assertEquals(OperationStatus.VIEW, page.children.get(0).getFormShowParameter().getStatus());
    }

    @Test
    void fieldPageRefusesThenSavesAndReturnsTheAddressOnPcAndMobile() {
        // sourceEntityId is passed so the saved address has a source form.
        FormView page = open(new FormShowParameter(), "countryId", "1000001", "addrConfigId", "9001", "sourceEntityId", "test_addressbill");
        FormView fields = page.children.get(0);
        // Each click fails for one reason and messages accumulate in order: first no longitude
        // (only the longitude tip appears, so that check stops the click before detail), then
        // empty detail, then 1100 characters over the 1024 limit.
        fields.click("btnok");
        fields.getModel().setValue("longitude", new BigDecimal("113.9"));
        fields.click("btnok");
        fields.getModel().setValue("detail", "路".repeat(1100));
        fields.click("btnok");
        assertEquals(List.of("tip: 经度暂不支持录入0。", "error: detail不能为空。", "error: 地址文本超长（最大长度：1024），请更正后保存。"),
                fields.messages);
        fields.getModel().setValue("detail", "深南大道1号");
        fields.click("btnok");
        // A valid save closes both the field page and this page, and the return data is the new
        // address's primary key.
        assertTrue(fields.isClosed() && page.isClosed());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(page.getReturnData(), "cts_address");
        // The name joins the country name and the detail with a space; stripTrailingZeros is
        // needed because BigDecimal.equals compares scale too.
        assertEquals(List.of("中国 深南大道1号", F2, new BigDecimal("113.9")),
                List.of(saved.getString("name"), saved.getDynamicObject("configid").getPkValue(), saved.getBigDecimal("longitude").stripTrailingZeros()));

        // editAddressId is handed on to the field page, which loads the saved detail.
        page = open(new FormShowParameter(), "editAddressId", saved.getPkValue());
        assertEquals(saved.getPkValue(), page.children.get(0).getFormShowParameter().getCustomParam("editAddressId"));
        assertEquals("深南大道1号", page.children.get(0).getModel().getValue("detail"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Client client = new Client(new PrintStream(out, true, StandardCharsets.UTF_8));
        // Commands go through the text client, whose output is captured as UTF-8; autoflush is on,
        // so every line is in `out` before it is read.
        for (String line : new String[]{"open address_info_page mobile countryId=1000001 addrConfigId=9001 sourceEntityId=m", "go 0",
                "show", "set detail 深南大道2号", "click btnok"}) {
            client.act(line);
        }
        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("== mob_addressinfofieldpage"), shown);
        // (?s) lets `.` cross line breaks; if the "returned to the opener" text is missing,
        // replaceAll leaves the whole output and Long.valueOf throws NumberFormatException.
        Long id = Long.valueOf(shown.replaceAll("(?s).*returned to the opener: (\\d+).*", "$1"));
        // Longitude is never set in the mobile run, so the stored value is 0, which the PC page
        // refused with a tip.
        assertEquals(BigDecimal.ZERO, BusinessDataServiceHelper.loadSingle(id, "cts_address").getBigDecimal("longitude").stripTrailingZeros(),
                "the mobile page takes a longitude of 0");
    }
}

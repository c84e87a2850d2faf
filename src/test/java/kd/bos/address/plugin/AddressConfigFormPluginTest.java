/*
 * Tests the address format edit page for cts_addressconfig, driven through FormView. Helpers open
 * a new or stored format and read the preset numbers of the structure and format entry rows. set
 * makes a row current before changing a cell, and reference marks the preset default format as
 * used by writing a raw address row. The tests cover the locks and preset rows on opening, how
 * division rows follow countries and level, the show and include toggles, the save checks and
 * confirmation, the refresh of the list after a save, and both previews.
 */
package kd.bos.address.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.address.entity.AddressFieldMetadata;
import kd.bos.address.util.AddressUtil;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Html;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Db;

class AddressConfigFormPluginTest {

    /**
     * Id of the preset format numbered default, China's default format in the reset data.
     */
    private static final long DEFAULT = 1234851804710225920L;
    private static final String STRUCT = "structentryentity";
    private static final String FORMAT = "formatentryentity";

    @BeforeEach
    void reset() {
        Db.reset();
    }

    /**
     * A null pk opens a new format; otherwise the stored format opens in edit status.
     */
    private static FormView open(Long pk) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("cts_addressconfig");
        if (pk != null) {
            parameter.setPkId(pk);
            parameter.setStatus(OperationStatus.EDIT);
        }
        return FormView.open(parameter, null);
    }

    private static void reference() {
        // Writes the address row straight to the table, so the format counts as referenced without
        // any save logic running.
        DB.execute(DBRoute.basedata, "insert into t_cts_address (fid, fconfigid) values (?, ?)", new Object[]{1L, DEFAULT});
    }

    private static List<String> numbers(FormView view, String entry) {
        // Structure and format entries name their preset field through different columns.
        String field = STRUCT.equals(entry) ? "structpreconfigid" : "formatpreconfigid";
        return view.getModel().getEntryEntity(entry).stream()
                .map(row -> row.getDynamicObject(field).getString("number")).collect(Collectors.toList());
    }

    private static int row(FormView view, String entry, String number) {
        // Gives -1 when the entry has no row for that preset.
        return numbers(view, entry).indexOf(number);
    }

    private static void set(FormView view, String key, Object value, int row) {
        // Makes the row current before changing it, as a click in that cell would.
        view.getModel().setEntryCurrentRowIndex(view.entryOf(key), row);
        view.getModel().setValue(key, value, row);
    }

    /** A person picks the country in the preview's picker and confirms. */
    private static FormView preview(FormView view, String operation) {
        // Opens the country picker, where 1000001 is China; once the picker closes, the first
        // child is the preview page it opened.
        view.invokeOperation(operation);
        FormView picker = view.children.get(0);
        picker.getModel().setValue("combofield", "1000001");
        picker.click("btnok");
        assertTrue(picker.isClosed());
        return view.children.get(0);
    }

    @Test
    void opensWithPresetRowsLockedCellsAndLocksAReferencedFormat() {
        FormView view = open(null);
        // A new format starts with structure rows down to the third division level plus street and
        // coordinates, but without the fourth level or the country.
        List<String> struct = numbers(view, STRUCT);
        assertTrue(struct.containsAll(List.of("admindivisionid1", "admindivisionid3", "street1", "latitude")));
        assertFalse(struct.contains("admindivisionid4") || struct.contains("countryid"));
        // The format entry has 24 preset rows, led by the country row, which starts included.
        assertEquals(24, numbers(view, FORMAT).size());
        assertEquals("countryid", numbers(view, FORMAT).get(0));
        assertEquals(Boolean.TRUE, view.getModel().getValue("formatisinclude", 0));
        int street = row(view, STRUCT, "street1");
        assertFalse(view.isEnabled("structisrequired", street), "a hidden row is locked");
        assertTrue(view.isEnabled("structisshow", street));
        // street1 is not in the address text, so its prefix is locked; the preset column is
        // locked, while the country row can take a replacement attribute.
        assertFalse(view.isEnabled("formatprefix", row(view, FORMAT, "street1")));
        assertFalse(view.isEnabled("formatpreconfigid", 0));
        assertTrue(view.isEnabled("formatreplaceattr", 0));
        // An index of -1 addresses a header field; the admin level stays locked until a country is
        // chosen.
        assertFalse(view.isEnabled("adminlevel", -1));
        // Filling the preset rows does not mark the model as changed.
        assertFalse(view.getModel().getDataChanged());

        reference();
        view = open(DEFAULT);
        // Once the format is referenced, its number, country and division flag are locked.
        assertFalse(view.isEnabled("number", -1) || view.isEnabled("country", -1) || view.isEnabled("iscontainadmin", -1));
        // The preset format is at level 3, so when it is referenced only levels 3 to 6 are
        // offered.
        assertEquals(List.of("3", "4", "5", "6"), view.getComboItems("adminlevel").stream().map(i -> i.getValue()).collect(Collectors.toList()));
        // detail cannot be hidden in a referenced format.
        assertFalse(view.isEnabled("structisshow", row(view, STRUCT, "detail")));
        // The notice about history data appears only on the first selection of tabpageap1;
        // selecting it again adds nothing.
        view.selectTab("tabap", "tabpageap1");
        view.selectTab("tabap", "tabpageap");
        view.selectTab("tabap", "tabpageap1");
        assertEquals(List.of("message: 格式修改不会更新历史数据，仅对后续该格式数据生效!"), view.messages);
    }

    @Test
    void adminLevelRowsFollowCountriesAndLevel() {
        // US gets levels 1 to 5, with level 5 disabled.
        DynamicObject country = BusinessDataServiceHelper.newDynamicObject("bd_country");
        country.set("number", "US");
        country.set("name", "美国");
        SaveServiceHelper.save(new DynamicObject[]{country});
        List<DynamicObject> levels = new ArrayList<>();
        for (int level = 1; level <= 5; level++) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bd_admindivisionlevel");
            row.set("level", level);
            row.set("country", country);
            row.set("enable", level == 5 ? "0" : "1");
            levels.add(row);
        }
        SaveServiceHelper.save(levels.toArray(new DynamicObject[0]));

        FormView view = open(null);
        // Picking China switches division inclusion on and makes the level editable and required,
        // but no division rows appear until a level is set.
        view.getModel().setValue("country", "1000001");
        assertEquals(Boolean.TRUE, view.getModel().getValue("iscontainadmin"));
        assertTrue(view.isEnabled("adminlevel", -1) && view.isMustInput("adminlevel"));
        assertEquals(-1, row(view, STRUCT, "admindivisionid1"), "no level chosen yet");
        // Level 2 puts two division rows ahead of street1 in the structure, and after the country
        // row in the format.
        view.getModel().setValue("adminlevel", "2");
        assertEquals(List.of("admindivisionid1", "admindivisionid2", "street1"), numbers(view, STRUCT).subList(0, 3));
        assertEquals(List.of("countryid", "admindivisionid1", "admindivisionid2", "street1"), numbers(view, FORMAT).subList(0, 4));
        // Level 6 is capped by the enabled levels of the chosen countries; China has three, so
        // street1 follows admindivisionid3.
        view.getModel().setValue("adminlevel", "6");
        assertEquals("admindivisionid3", numbers(view, STRUCT).get(2));
        assertEquals("street1", numbers(view, STRUCT).get(3), "China has three levels");
        // With US added there are four enabled levels, so admindivisionid4 sits at format index 4
        // and street1 at index 5.
        view.getModel().setValue("country", "1000001," + country.getPkValue());
        assertEquals("admindivisionid4", numbers(view, FORMAT).get(4));
        assertEquals("street1", numbers(view, FORMAT).get(5), "the fifth level of the other country is off");
        // Turning divisions off clears the level and removes every division row, leaving street1
        // first.
        view.getModel().setValue("iscontainadmin", false);
        assertNull(view.getModel().getValue("adminlevel"));
        assertEquals("street1", numbers(view, STRUCT).get(0));
        // With no country, the division flag is locked.
        view.getModel().setValue("country", new ArrayList<>());
        assertFalse(view.isEnabled("iscontainadmin", -1));

        reference();
        view = open(DEFAULT);
        // Lowering a referenced format to level 1 keeps its three shown division rows.
        view.getModel().setValue("adminlevel", "1");
        assertEquals(List.of("admindivisionid1", "admindivisionid2", "admindivisionid3"), numbers(view, STRUCT).subList(1, 4),
                "shown levels of a referenced format stay");
    }

    @Test
    void showAndIncludeTogglesAndReplaceAttributeSelection() {
        FormView view = open(null);
        int struct = row(view, STRUCT, "street1");
        int format = row(view, FORMAT, "street1");
        set(view, "structisshow", true, struct);
        // Showing street1 unlocks required, sets the length spec to 1, and includes the field in
        // the format with its prefix unlocked.
        assertTrue(view.isEnabled("structisrequired", struct));
        assertEquals("1", view.getModel().getValue("structlengthspec", struct));
        assertEquals(Boolean.TRUE, view.getModel().getValue("formatisinclude", format));
        assertTrue(view.isEnabled("formatprefix", format));
        set(view, "formatprefix", "街道：", format);
        set(view, "formatisinclude", false, format);
        // Excluding a format row locks and clears its prefix.
        assertFalse(view.isEnabled("formatprefix", format));
        assertNull(view.getModel().getValue("formatprefix", format));
        set(view, "formatisinclude", true, format);
        set(view, "structisshow", false, struct);
        // Hiding a structure row clears and locks its length spec and excludes its format row.
        assertFalse(view.isEnabled("structlengthspec", struct));
        assertNull(view.getModel().getValue("structlengthspec", struct));
        assertEquals(Boolean.FALSE, view.getModel().getValue("formatisinclude", format));
        assertFalse(view.isEnabled("formatreplaceattr", format), "text fields have no replacement attribute");

        // The replacement picker offers attributes by field kind: country attributes on row 0, and
        // division name, number and zip code on a division row.
        assertEquals(List.of("country_name", "country_twocode", "country_threecode"),
                view.openF7("formatreplaceattr", 0).stream().map(o -> o.getString("number")).collect(Collectors.toList()));
        assertEquals(List.of("admin_name", "admin_number", "admin_zipcode"), view.openF7("formatreplaceattr", row(view, FORMAT, "admindivisionid2"))
                .stream().map(o -> o.getString("number")).collect(Collectors.toList()));
    }

    @Test
    void saveChecksNumberDefaultLinesAndLeftOutFields() {
        // The first save fails on the duplicate number default, the second on a China default
        // while the preset default exists, and the third on 15 new lines against a maximum of 14.
        FormView view = open(null);
        view.getModel().setValue("number", "default");
        view.click("btn_save");
        view.getModel().setValue("number", "F1");
        view.getModel().setValue("country", "1000001");
        view.getModel().setValue("isdefault", true);
        view.click("btn_save");
        view.getModel().setValue("isdefault", false);
        for (int i = 0; i < 15; i++) {
            set(view, "structisshow", true, i);
            set(view, "structisnewline", true, i);
        }
        view.click("btn_save");
        assertEquals(List.of("error: 编码不允许重复", "error: 国家或地区只能指定唯一的默认值：“中国”已指定默认格式“默认地址格式”",
                "error: 单据格式最大行数为14行，现在已经15行，请重新设计。"), view.messages);
        set(view, "structisshow", false, 0);
        set(view, "formatisinclude", false, row(view, FORMAT, "street2"));
        // Hiding row 0 leaves 14 lines, and excluding street2 makes the save ask whether to
        // continue without it.
        view.messages.clear();
        view.click("btn_save");
        assertEquals("\"街道2\"将不会包含在地址文本，确认保存？", view.confirms.get(0)[0]);
        // Answering No abandons the save, so no format numbered F1 exists.
        view.answer(MessageBoxResult.No);
        assertFalse(QueryServiceHelper.exists("cts_addressconfig", new QFilter[]{new QFilter("number", "=", "F1")}));
        view.click("btn_save");
        view.answer(MessageBoxResult.Yes);
        assertEquals(List.of("success: 保存成功"), view.messages);
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(view.getModel().getDataEntity().getPkValue(), "cts_addressconfig");
        // Only the 14 shown rows remain shown after saving.
        assertEquals(14, saved.getDynamicObjectCollection(STRUCT).stream().filter(r -> r.getBoolean("structisshow")).count());

        // A second China default with a larger id makes the preset default clash when it is
        // resaved, so the check reads formats beyond the one being saved.
        DynamicObject other = BusinessDataServiceHelper.newDynamicObject("cts_addressconfig");
        other.set("id", DEFAULT + 1);
        other.set("name", "第二格式");
        other.set("isdefault", true);
        other.getDynamicObjectCollection("country").addNew().set("fbasedataid", 1000001L);
        SaveServiceHelper.save(new DynamicObject[]{other});
        view = open(DEFAULT);
        view.click("btn_save");
        assertEquals(List.of("error: 国家或地区只能指定唯一的默认值：“中国”已指定默认格式“第二格式”"), view.messages, "rows after its own are read");
        // A default format with no country saves, as there is no country to clash on.
        view = open(null);
        view.getModel().setValue("number", "F2");
        view.getModel().setValue("isdefault", true);
        view.click("btn_save");
        assertEquals(List.of("success: 保存成功"), view.messages, "a default without a country has none to clash");
        // With the clash gone, the reference is added while the confirmation is pending, so
        // answering Yes meets the referenced-format refusal.
        view = open(DEFAULT);
        other.set("isdefault", false);
        SaveServiceHelper.save(new DynamicObject[]{other});
        view.click("btn_save");
        reference();
        view.answer(MessageBoxResult.Yes);
        assertEquals("error: 此地址格式已经被引用，请重新进入此页面进行编辑。", view.messages.get(0));
    }

    @Test
    void saveFromTheListRefreshesIt() {
        reference();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("cts_addressconfig");
        ListView list = ListView.open(parameter, null);
        // The hyperlink on row 0 opens the stored format as the list's child page.
        list.hyperLink(0);
        FormView view = list.children.get(0);
        set(view, "formatisinclude", true, row(view, FORMAT, "longitude"));
        set(view, "formatisinclude", true, row(view, FORMAT, "latitude"));
        view.getModel().setValue("name", "中国格式");
        view.click("btn_save");
        assertEquals(List.of("success: 保存成功"), view.messages);
        // After the save, the list row shows the new name and the list's page cache records the
        // change.
        assertEquals("中国格式", list.getBillList().getRows().get(0).getString("name"));
        assertEquals("1", list.getPageCache().get("listdatachanged"));
    }

    @Test
    void structurePreviewOpensTheAddressPageWithTheEditedLayout() {
        FormView view = open(DEFAULT);
        set(view, "structisshow", true, row(view, STRUCT, "street1"));
        // street1 is shown before previewing, so the preview is checked against the edited layout
        // rather than the stored one.
        view.invokeOperation("structpreview");
        FormView picker = view.children.get(0);
        // Confirming the picker with no country is refused, and cancelling closes it without
        // opening a preview.
        picker.click("btnok");
        assertEquals(List.of("error: 请选择国家或地区"), picker.messages);
        picker.click("btncancel");
        assertTrue(view.children.isEmpty());

        FormView page = preview(view, "structpreview");
        // The preview page carries the picked country and nests the field page, whose metadata
        // lists the visible fields in layout order with street1 last.
        assertEquals("address_info_page", page.getEntityId());
        assertEquals(1000001L, ((DynamicObject) page.getModel().getValue("country")).getPkValue());
        assertEquals(1, page.children.size());
        FormView fields = page.children.get(0);
        assertEquals("addressinfofieldpage", fields.getEntityId());
        List<String> keys = AddressUtil.buildAddressFieldMetas(fields.getFormShowParameter(), fields.getPageCache())
                .stream().map(AddressFieldMetadata::getFieldKey).collect(Collectors.toList());
        assertEquals(List.of("countryid", "admindivisionid1", "admindivisionid2", "admindivisionid3", "detail", "postcode1",
                "longitude", "latitude", "street1"), keys);

        // The preview flag makes OK on the field page do nothing, so no address is saved.
        fields.click("btnok");
        assertEquals(0, BusinessDataServiceHelper.load("cts_address", "id", null).length, "OK in the preview saves nothing");
    }

    @Test
    void formatPreviewShowsTheTagsOnce() {
        FormView view = open(DEFAULT);
        FormView page = preview(view, "formatpreview");
        assertEquals("cts_addr_format_preview", page.getEntityId());
        // The format preview renders each included field's tag once, HTML-escaped, with the
        // postcode on a new line after its 邮编 prefix.
        String html = ((Html) page.getControl("htmlap")).getConent();
        assertTrue(html.contains(">&lt;国家/地区&gt; &lt;省/自治区/直辖市&gt; &lt;地级市&gt; &lt;区/县&gt; &lt;详细地址&gt;\r\n邮编：&lt;邮政编码1&gt;<"), html);
    }
}

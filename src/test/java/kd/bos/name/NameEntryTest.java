/*
 * Tests the name-entry forms and NameUtil against a store reset before each test and seeded with
 * one country, four predefined name fields, one name structure, three name formats, three titles
 * and one saved name. Each test opens a form through FormView, drives clicks, picks and values,
 * and then checks the laid-out captions, the model values and the saved or returned data. The
 * helpers work together: save turns JSON into stored records, open passes alternating key/value
 * custom parameters, pk reads a base-data field's primary key, and labels flattens the nested
 * layout into captions. Later tests disable records with Db.update, so the reset is what keeps
 * tests independent.
 */
package kd.bos.name;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.name.entity.NameConfigStruct;
import kd.bos.name.util.NameUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Db;
import kd.bos.standin.Store;

class NameEntryTest {

    /**
     * Ids of the seeded data: CN and US are country ids, and FCN, FG and FUS are the three formats
     * saved in reset.
     */
    private static final long CN = 1000001L;
    private static final long US = 2001L;
    private static final long FCN = 5001L;
    private static final long FG = 5002L;
    private static final long FUS = 5003L;

    @BeforeEach
    void reset() {
        // Clearing first keeps each test independent of records saved, or disabled with Db.update,
        // by another test.
        Db.reset();
        save("bd_country", "{id:2001,number:'US',name:'United States',enable:'1'}");
        save("cts_nameprefield", "{id:3001,number:'title',name:'Title',type:1,bdtype:'cts_title'}");
        save("cts_nameprefield", "{id:3002,number:'lastname',name:'Last',type:0}");
        save("cts_nameprefield", "{id:3003,number:'firstname',name:'First',type:0}");
        save("cts_nameprefield", "{id:3004,number:'middlename',name:'Middle',type:0}");
        // Structure S1 shows title, lastname and firstname and hides middlename. It makes lastname
        // required under the caption Family, which is why the layouts read Title, Family*, First.
        save("cts_nameconfigstruct", "{id:4001,number:'S1',enable:'1',entryentity:[{preconfigid:3001,isshow:true},"
                + "{preconfigid:3002,isshow:true,ismustinput:true,userdefinetag:'Family'},{preconfigid:3003,isshow:true},"
                + "{preconfigid:3004,isshow:false}]}");
        // Rows shared by FCN and FUS: title and lastname are each followed by a space, and
        // firstname ends with '.'. So Dr, Li and Wei format as "Dr Li Wei.".
        String rows = "entryentity:[{preconfigid:3001,isinclude:true,isspacesplit:true},{preconfigid:3002,isinclude:true,"
                + "isspacesplit:true},{preconfigid:3003,isinclude:true,suffix:'.'}]";
        // FCN is the default format for country CN.
        save("cts_nameconfigformat", "{id:5001,number:'FCN',enable:'1',nameconfig:4001," + rows
                + ",entryentity1:[{country:1000001,isdefault:true}]}");
        // FG is the global default and includes only lastname, wrapped in '<' and '>'. So the same
        // values format as "<Li>".
        save("cts_nameconfigformat", "{id:5002,number:'FG',enable:'1',isglobaldefault:true,nameconfig:4001,entryentity:[{preconfigid:3001},"
                + "{preconfigid:3002,isinclude:true,prefix:'<',suffix:'>'},{preconfigid:3003}]}");
        // FUS is linked to US but is not its default, so a US default lookup falls through to the
        // global FG.
        save("cts_nameconfigformat", "{id:5003,number:'FUS',enable:'1',nameconfig:4001," + rows
                + ",entryentity1:[{country:2001,isdefault:false}]}");
        // DR is enabled with type '0', SIR is disabled and ENG has type '1'. The tests expect only
        // Dr to be offered.
        save("cts_title", "{id:6001,number:'DR',name:'Dr',type:'0',enable:'1'}");
        save("cts_title", "{id:6002,number:'SIR',name:'Sir',type:'0',enable:'0'}");
        save("cts_title", "{id:6003,number:'ENG',name:'Eng',type:'1',enable:'1'}");
        // The existing name record, opened by nameid 7001, preloads lastname Old and firstname
        // Name.
        save("cts_name", "{id:7001,number:'Old',name:'Old',lastname:'Old',firstname:'Name',nameconfig:5001,country:1000001}");
    }

    private static void save(String entity, String json) {
        // The JSON uses unquoted keys and single quotes, which fastjson's parseObject accepts.
        Store.save(Store.fromJson(EntityMetadataCache.getDataEntityType(entity), JSON.parseObject(json)));
    }

    private static FormView open(String form, Object... params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(form);
        // Parameters are read in pairs (key, value), so callers must pass an even count with a
        // String in each key position.
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return FormView.open(parameter, null);
    }

    private static Object pk(FormView view, String field) {
        // The field must hold a DynamicObject; a null value fails here.
        return ((DynamicObject) view.getModel().getValue(field)).getPkValue();
    }

    /** The captions of the fields the plug-ins laid out, "*" marking a required one. */
    private static List<String> labels(List<?> items, List<String> out) {
        // Any map carrying an items list is a container and is walked depth first, so captions
        // come out in layout order however deeply they are nested.
        for (Object item : items) {
            Map<?, ?> map = (Map<?, ?>) item;
            if (map.get("items") != null) {
                labels((List<?>) map.get("items"), out);
            } else {
                // Boolean.TRUE.equals treats an absent or null mustInput as not required.
                out.add(map.get("name") + (Boolean.TRUE.equals(((Map<?, ?>) map.get("field")).get("mustInput")) ? "*" : ""));
            }
        }
        return out;
    }

    @Test
    void pcEntryShowsTheFormatFieldsPicksATitleAndSavesTheNameOnce() {
        // nameid 7001 loads the existing name into the page; the save below still adds a new
        // record.
        FormView host = open("cts_name_page", "country", CN, "nameformat", FCN, "source", "bill_1", "nameid", 7001L);
        assertEquals("姓名录入", host.getFormShowParameter().getCaption());
        assertEquals(1, host.children.size());
        FormView page = host.children.get(0);
        // Middlename is missing because S1 hides it.
        assertEquals(Arrays.asList("Title", "Family*", "First"), labels(page.customControls, new ArrayList<>()));
        assertEquals("Old", page.getModel().getValue("lastname"));
        assertEquals("Name", page.getModel().getValue("firstname"));

        // Title is a base-data field (type 1, bdtype cts_title), so clicking it opens a list as
        // the page's first child.
        page.click("title");
        ListView titles = (ListView) page.children.get(0);
        List<String> names = titles.getBillList().getRows().stream().map(r -> r.getString("name")).collect(Collectors.toList());
        assertTrue(names.contains("Dr") && !names.contains("Sir") && !names.contains("Eng"), names.toString());
        titles.select(names.indexOf("Dr"));
        titles.click("btnok");
        assertEquals("Dr", page.getModel().getValue("title"));
        page.getModel().setValue("lastname", "Li");
        page.getModel().setValue("firstname", "Wei");
        page.click("btnok");

        assertTrue(host.isClosed());
        DynamicObject name = Store.loadSingle(host.getReturnData(), "cts_name");
        // Traced through FCN: "Dr" + " " + "Li" + " " + "Wei" + "." gives "Dr Li Wei.", used for
        // both number and name.
        assertEquals("Dr Li Wei.", name.getString("number"));
        assertEquals("Dr Li Wei.", name.getString("name"));
        assertEquals("bill_1", name.getString("source"));
        assertEquals(FCN, name.getDynamicObject("nameconfig").getPkValue());
        assertEquals(CN, name.getDynamicObject("country").getPkValue());
        assertEquals("Li", name.getString("lastname"));
        // Two records: the seeded 7001 and exactly one new one.
        assertEquals(2, Store.load(EntityMetadataCache.getDataEntityType("cts_name"), null).size(), "saved once");
    }

    @Test
    void pcCountryPicksItsDefaultFormatAndTheFormatSelectionIsGuarded() {
        FormView host = open("cts_name_page", "country", CN, "nameformat", FCN);
        host.children.get(0).getModel().setValue("lastname", "Kept");
        // FUS is not the US default, so the global FG is chosen. The entry page is rebuilt for FG
        // and keeps the lastname already typed.
        host.getModel().setValue("country", US);
        assertEquals(FG, pk(host, "nameformat"), "no default for the country: the global default");
        assertEquals(1, host.children.size());
        assertEquals(FG, host.children.get(0).getFormShowParameter().getCustomParam("nameconfigformatid"));
        assertEquals("Kept", host.children.get(0).getModel().getValue("lastname"), "typed values carried over");

        // With a format already set, openF7 returns null and shows a confirmation; the selection
        // opens only after the Yes answer.
        assertNull(host.openF7("nameformat", 0), "a set format asks first");
        host.answer(MessageBoxResult.Yes);
        List<?> offered = (List<?>) host.getOpenSelection()[1];
        // Only the formats linked to US plus the global default are offered, never FCN.
        assertEquals(Set.of(FUS, FG), offered.stream().map(r -> ((DynamicObject) r).getPkValue()).collect(Collectors.toSet()));
        host.pick("nameformat", 0, "FUS");
        assertEquals(FUS, pk(host, "nameformat"));
        assertNull(host.openF7("nameformat", 0), "the next click asks again");
        assertEquals(1, host.confirms.size());

        // With no country, no entry page is built, and the format F7 refuses with a tip.
        FormView empty = open("cts_name_page");
        assertTrue(empty.children.isEmpty());
        assertNull(empty.openF7("nameformat", 0));
        assertEquals("tip: 请选择国家/地区。", empty.messages.get(0));
    }

    @Test
    void embeddedFieldFormsLayOutFieldsGivenAsJsonItems() {
        FormView host = open("cts_name_page");
        for (String form : new String[]{"cts_name_field_form", "cts_name_mobile_view"}) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(form);
            // The structure of S1 with no default values, serialized to JSON, is passed as params
            // to both embedded forms.
            parameter.setCustomParam("params", JSON.toJSON(NameUtil.getNameStyleConfig(4001L, null)));
            FormView view = FormView.open(parameter, host);
            assertEquals(Arrays.asList("Title", "Family*", "First"), labels(view.customControls, new ArrayList<>()), form);
        }
    }

    @Test
    void mobileEntryReturnsTheMappedValuesAndTheFormattedName() {
        Map<String, Object> valueMap = new HashMap<>(Map.of("lastname", "Li"));
        // keyMap renames page fields to the caller's keys; key names the entry that carries the
        // formatted name.
        Map<String, String> keyMap = Map.of("lastname", "ln", "firstname", "fn", "title", "tt", "ns_namestyle", "style",
                "ns_country", "country");
        FormView host = open("cts_name_mobile_page", "valueMap", valueMap, "keyMap", keyMap, "key", "fullname");
        // With no country given, the page starts on CN and its default format FCN.
        assertEquals(CN, pk(host, "ns_country"));
        assertEquals(FCN, pk(host, "ns_namestyle"));
        FormView view = host.children.get(0);
        assertEquals(Arrays.asList("Title", "Family*", "First"), labels(view.customControls, new ArrayList<>()));
        assertEquals("Li", view.getModel().getValue("lastname"));
        assertInstanceOf(ComboEdit.class, view.getControl("title"));
        // On mobile the title is a combo whose items follow the same enabled, type '0' rule as the
        // PC list.
        List<String> titles = view.getComboItems("title").stream().map(ComboItem::getValue).collect(Collectors.toList());
        assertTrue(titles.contains("Dr") && !titles.contains("Sir") && !titles.contains("Eng"), titles.toString());

        view.getModel().setValue("title", "Dr");
        // The surrounding spaces are trimmed in the returned value.
        view.getModel().setValue("firstname", " Wei ");
        view.click("save");

        assertTrue(host.isClosed());
        // Every returned key is the keyMap name, and fullname holds the formatted "Dr Li Wei.".
        assertEquals(Map.of("ln", "Li", "fn", "Wei", "tt", "Dr", "style", FCN, "country", CN, "fullname", "Dr Li Wei."),
                host.getReturnData());
    }

    @Test
    void mobileDefaultsComeFromThePublicParameterAndAnEmptySaveReturnsNothing() {
        // The public parameter defaultcountry points at US, so the page starts on US with the
        // global FG.
        save("bos_publicparameter", "{id:1,number:'defaultcountry',entity:'bd_country',value:'2001'}");
        FormView host = open("cts_name_mobile_page", "valueMap", new HashMap<>(), "keyMap", Map.of(), "key", "fullname");
        assertEquals(US, pk(host, "ns_country"));
        assertEquals(FG, pk(host, "ns_namestyle"));
        // Saving with nothing entered closes the page and returns null.
        host.children.get(0).click("save");
        assertTrue(host.isClosed());
        assertNull(host.getReturnData());

        // Country and format passed as strings in valueMap override the defaults, so FUS is kept.
        host = open("cts_name_mobile_page", "valueMap", new HashMap<>(Map.of("ns_country", "2001", "ns_namestyle", "5003")));
        assertEquals(FUS, pk(host, "ns_namestyle"));

        // With US disabled, the default country yields no country, no format and no entry page,
        // until a country is chosen.
        Db.update("UPDATE t_bd_country SET fenable = '0' WHERE fid = ?", US);
        host = open("cts_name_mobile_page", "valueMap", new HashMap<>());
        assertNull(host.getModel().getValue("ns_namestyle"), "a disabled default country: no country, no format");
        assertTrue(host.children.isEmpty());
        host.getModel().setValue("ns_country", CN);
        assertEquals(FCN, pk(host, "ns_namestyle"));
        assertEquals(1, host.children.size());
    }

    @Test
    void nameUtilFormatsNamesAndFindsFormatsForCountries() {
        Map<String, String> values = Map.of("title", "Dr", "lastname", "Li", "firstname", "Wei", "middlename", "X");
        assertEquals("Dr Li Wei.", NameUtil.getNameFormatStr(FCN, values));
        // FG includes only lastname, so title, firstname and middlename are dropped.
        assertEquals("<Li>", NameUtil.getNameFormatStr(FG, values));
        // With FCN and no values, the result is a single space, not an empty string.
        assertEquals(" ", NameUtil.getNameFormatStr(FCN, Map.of()));
        assertEquals("this name config format is not exist",
                assertThrows(RuntimeException.class, () -> NameUtil.getNameFormatStr(9L, values)).getMessage());

        // A country's formats are the ones linked to it plus the global default.
        assertEquals(Set.of(FCN, FG), NameUtil.getCountryNameTextStyles(CN));
        assertEquals(Set.of(FUS, FG), NameUtil.getCountryNameTextStyles(US));
        assertEquals(FCN, NameUtil.getCountryDefaultNameStyleId(CN));
        assertEquals(FG, NameUtil.getCountryDefaultNameStyleId(US));
        // The country can be looked up by number or by name; an unknown number gives null.
        assertEquals(FCN, NameUtil.getCountryDefaultNameStyleId("CN", null).getPkValue());
        assertEquals(FG, NameUtil.getCountryDefaultNameStyleId(null, "United States").getPkValue());
        assertNull(NameUtil.getCountryDefaultNameStyleId("XX", null));

        // checkCountryNameStyle returns true only for a mismatch: CN with FUS, or an empty
        // country, is flagged.
        assertFalse(NameUtil.checkCountryNameStyle("CN", "FCN"));
        assertFalse(NameUtil.checkCountryNameStyle("US", "FG"), "the global default serves every country");
        assertTrue(NameUtil.checkCountryNameStyle("CN", "FUS"));
        assertTrue(NameUtil.checkCountryNameStyle("", "FCN"));
        assertEquals(List.of("lastname"), NameUtil.getStructNameMustInputField("FCN"));

        // The defaults map fills lastname's default value. The hidden middlename is left out, so
        // three structs remain.
        List<NameConfigStruct> structs = NameUtil.getNameStyleConfig(4001L, Map.of("lastname", "Old"));
        assertEquals(List.of("title", "lastname", "firstname"), structs.stream().map(NameConfigStruct::getFieldKey).collect(Collectors.toList()));
        assertTrue(structs.get(0).getBasedata() && structs.get(0).getComboValues().contains("Dr"));
        assertEquals(List.of("Family", true, "Old"), List.of(structs.get(1).getCustomerTag(), structs.get(1).getMustInput(),
                structs.get(1).getDefaultValue()));
        // Firstname is not base data, so it has no combo values.
        assertNull(structs.get(2).getComboValues());

        // Disabling FG leaves no global default. The default lookup then returns 0, and US is
        // offered only FUS.
        Db.update("UPDATE t_cts_nametextconfig SET fenable = '0' WHERE fid = ?", FG);
        assertEquals(0L, NameUtil.getGlobalDefaultNameStyleId(new QFilter("enable", "=", "1")));
        assertEquals(0L, NameUtil.getCountryDefaultNameStyleId(US), "no country default and no global default");
        assertEquals(Set.of(FUS), NameUtil.getCountryNameTextStyles(US));
    }
}

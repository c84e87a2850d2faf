/*
 * Works the name-structure form cts_nameconfigstruct and the name-format form cts_nameconfigformat
 * through FormView to check row locking, previews, save checks and default handling. Helpers save
 * structures and formats through their own forms, insert countries, and read tables back by SQL to
 * show what save really wrote. Format tests depend on structure(): newFormat first saves a
 * structure named after the format that shows last and first name, then fills the format's country
 * rows.
 */
package kd.bos.name;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.mvc.base.BaseModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Db;

class NameConfigPluginsTest {

    private static final String STRUCT = "cts_nameconfigstruct";
    private static final String FORMAT = "cts_nameconfigformat";

    @BeforeEach
    void reset() {
        Db.reset();
    }

    /**
     * A new structure lists the five preset fields in a fixed order, and ismustinput and
     * userdefinetag stay locked on any row whose isshow is off. Turning isshow off again on row 3
     * resets ismustinput to false, clears the tag and relocks both cells.
     */
    @Test
    void newStructureListsEveryPresetFieldAndIsshowLocksItsRow() {
        FormView view = open(STRUCT, null);
        BaseModel model = view.getModel();
        assertEquals(List.of("title", "lastname", "firstname", "middlename", "positionaltitle"), model.getEntryEntity("entryentity")
                .stream().map(r -> r.getDynamicObject("preconfigid").getString("number")).collect(Collectors.toList()));
        assertFalse(view.isEnabled("ismustinput", 0) || view.isEnabled("userdefinetag", 4));

        model.setValue("isshow", true, 3);
        model.setValue("ismustinput", true, 3);
        model.setValue("userdefinetag", "中名", 3);
        assertTrue(view.isEnabled("ismustinput", 3) && view.isEnabled("userdefinetag", 3));
        model.setValue("isshow", false, 3);
        assertEquals(false, model.getValue("ismustinput", 3));
        assertNull(model.getValue("userdefinetag", 3));
        assertFalse(view.isEnabled("ismustinput", 3) || view.isEnabled("userdefinetag", 3));
    }

    /**
     * Row 0 is not shown in S1, so its ismustinput is locked while row 1's is open. Once any
     * format refers to the structure, reopening it disables bar_save.
     */
    @Test
    void structureUsedByAFormatOpensWithSaveLocked() {
        long struct = structure("S1", 1, 2);
        FormView free = open(STRUCT, struct);
        assertTrue(free.isEnabled("bar_save", -1));
        assertFalse(free.isEnabled("ismustinput", 0));
        assertTrue(free.isEnabled("ismustinput", 1));

        DynamicObject format = BusinessDataServiceHelper.newDynamicObject(FORMAT);
        format.set("number", "F1");
        format.set("nameconfig", struct);
        SaveServiceHelper.save(new DynamicObject[]{format});
        assertFalse(open(STRUCT, struct).isEnabled("bar_save", -1));
    }

    /**
     * Rows 0, 1, 2 and 4 end up shown, since row 3 is switched back off. The preview lays out
     * shown fields three per panel, so four fields give flex1 with three and flex2 with one. A
     * user tag replaces the field's name, and a required field gets an asterisk.
     */
    @Test
    void structurePreviewShowsShownFieldsThreeToARowWithTagsAndRequiredMarks() {
        FormView view = open(STRUCT, null);
        for (int i = 0; i < 5; i++) {
            view.getModel().setValue("isshow", true, i);
        }
        view.getModel().setValue("isshow", false, 3);
        view.getModel().setValue("userdefinetag", "尊称", 0);
        view.getModel().setValue("ismustinput", true, 1);
        view.itemClick("tbmain", "bar_preview");

        FormView preview = view.children.get(0);
        assertEquals("cts_namestructpreview", preview.getEntityId());
        assertEquals(List.of("flex1: 尊称 姓* 名", "flex2: 职称"), panels(preview));
    }

    @Test
    void formatRowsFollowTheStructureAndPreviewShowsIncludedParts() {
        FormView view = open(FORMAT, null);
        BaseModel model = view.getModel();
        // Previewing before a structure is chosen only adds an error message.
        view.invokeOperation("preview");
        assertEquals(List.of("error: 请选择姓名单据格式"), view.messages);

        // A structure showing rows 1, 2 and 4 fills one format row per shown field, each included
        // by default.
        model.setValue("nameconfig", structure("S1", 1, 2, 4));
        assertEquals(List.of("lastname:true", "firstname:true", "positionaltitle:true"), model.getEntryEntity("entryentity").stream()
                .map(r -> r.getDynamicObject("preconfigid").getString("number") + ":" + r.getBoolean("isinclude"))
                .collect(Collectors.toList()));
        model.setValue("suffix", ",", 0);
        model.setValue("isspacesplit", true, 0);
        model.setValue("prefix", "(", 2);
        // Excluding row 2 clears the prefix just set and locks its prefix, suffix and space-split
        // cells.
        model.setValue("isinclude", false, 2);
        assertNull(model.getValue("prefix", 2));
        assertFalse(view.isEnabled("prefix", 2) || view.isEnabled("suffix", 2) || view.isEnabled("isspacesplit", 2));
        view.click("bar_preview");
        FormView preview = view.children.get(0);
        // Only the included rows 0 and 1 appear; row 0's comma suffix and space split make the
        // text between the two parts.
        assertEquals("<姓>, <名>", preview.<Label>getControl("labelap").getText());

        preview.close();
        // With every row excluded, preview adds an error and opens no child form.
        model.setValue("isinclude", false, 0);
        model.setValue("isinclude", false, 1);
        view.invokeOperation("preview");
        assertEquals("error: 请选择姓名包含的字段", last(view.messages));
        assertTrue(view.children.isEmpty());
    }

    /**
     * A format referenced from t_test_namebill opens with number, name, structure, field rows and
     * two toolbar items locked. Its stored country row cannot be deleted, but a row added in this
     * session can.
     */
    @Test
    void formatUsedByNamesOpensLockedAndKeepsItsStoredCountries() {
        long cn = country("CN", "中国");
        long us = country("US", "美国");
        long format = saveFormat("F1", false, cn);
        FormView free = open(FORMAT, format);
        assertTrue(free.isEnabled("number", -1) && free.isEnabled("country", 0));

        // The raw insert makes the format count as used without going through any form.
        DB.execute(DBRoute.basedata, "insert into t_test_namebill (fid, fnameformat) values (?, ?)", new Object[]{1L, format});
        FormView view = open(FORMAT, format);
        for (String key : new String[]{"number", "name", "nameconfig", "entryentity", "advconbaritemap", "advconbaritemap11"}) {
            assertFalse(view.isEnabled(key, -1), key);
        }
        assertFalse(view.isEnabled("country", 0));
        view.getModel().setEntryCurrentRowIndex("entryentity1", 0);
        view.invokeOperation("deleteentry");
        assertEquals(List.of("error: 国家/地区数据已被引用，不能删除。"), view.messages);
        assertEquals(1, view.getModel().getEntryRowCount("entryentity1"));

        view.getModel().createNewEntryRow("entryentity1");
        view.getModel().setValue("country", us, 1);
        view.getModel().setEntryCurrentRowIndex("entryentity1", 1);
        view.invokeOperation("deleteentry");
        assertEquals(1, view.getModel().getEntryRowCount("entryentity1"));
    }

    /**
     * Three saves in a row each fail for one reason: F1 already exists, then the new country row
     * is empty, then the same country appears twice. No confirmation is asked, and only the first
     * F1 reaches the table.
     */
    @Test
    void saveRefusesRepeatedNumberMissingCountryAndRepeatedCountry() {
        long cn = country("CN", "中国");
        saveFormat("F1", false, cn);
        FormView view = newFormat("F1", false, cn);
        view.invokeOperation("save");
        view.getModel().setValue("number", "F2");
        view.getModel().createNewEntryRow("entryentity1");
        view.invokeOperation("save");
        view.getModel().setValue("country", cn, 1);
        view.invokeOperation("save");

        assertEquals(List.of("error: 数据已存在", "error: 国家地区为必录。", "error: 国家地区重复：中国。"),
                view.messages.stream().filter(m -> m.startsWith("error")).collect(Collectors.toList()));
        assertTrue(view.confirms.isEmpty());
        assertEquals(List.of("F1"), sql("select fnumber from t_cts_nametextconfig"));
    }

    /**
     * F2 is global default and default for CN, both already held by F1, and it excludes first
     * name, so one confirmation gathers all three questions. No leaves the tables untouched. Yes
     * saves F2 and clears F1's global flag and its country defaults, so F1's CN and US rows both
     * read 0.
     */
    @Test
    void saveAsksToReplaceOtherDefaultsAndOnYesClearsThemBySql() {
        long cn = country("CN", "中国");
        long us = country("US", "美国");
        long f1 = saveFormat("F1", true, cn, us);
        FormView view = newFormat("F2", true, cn);
        view.getModel().setValue("isinclude", false, 1);
        view.invokeOperation("save");
        String question = (String) view.confirms.get(0)[0];
        assertTrue(question.contains("存在全局默认格式：F1,确认替换？") && question.contains("中国已存在默认格式：F1,确认替换?")
                && question.contains("'名' 将不会包含在姓名中,确认保存？"), question);
        view.answer(MessageBoxResult.No);
        assertEquals(List.of("F1:1"), sql("select fnumber, fisglobaldefault from t_cts_nametextconfig"));

        view.invokeOperation("save");
        view.answer(MessageBoxResult.Yes);
        long f2 = view.getModel().getDataEntity().getLong("id");
        assertEquals(List.of("F1:0", "F2:1"), sql("select fnumber, fisglobaldefault from t_cts_nametextconfig order by fnumber"));
        // Each row is fid, country and default flag joined by colons, ordered by fid and then
        // country.
        assertEquals(List.of(f1 + ":" + cn + ":0", f1 + ":" + us + ":0", f2 + ":" + cn + ":1"),
                sql("select fid, fcountry, fisdefault from t_cts_nameconfigcountries order by fid, fcountry"));
        assertEquals(List.of(f2 + ":" + cn), sql("select fid, fbasedataid from t_cts_nameconfigcountry where fid = " + f2));
        assertEquals("success: 保存成功。", last(view.messages));
    }

    /**
     * After a No, clearing both default flags makes the next save ask only about the excluded
     * field, so F1 keeps its global flag and its CN default.
     */
    @Test
    void aDeclinedReplacementIsForgottenOnceTheDefaultsAreUnchecked() {
        long cn = country("CN", "中国");
        long f1 = saveFormat("F1", true, cn);
        FormView view = newFormat("F2", true, cn);
        view.invokeOperation("save");
        view.answer(MessageBoxResult.No);
        view.getModel().setValue("isglobaldefault", false);
        view.getModel().setValue("isdefault", false, 0);
        view.getModel().setValue("isinclude", false, 1);
        view.invokeOperation("save");
        assertEquals("'名' 将不会包含在姓名中,确认保存？", view.confirms.get(0)[0]);
        view.answer(MessageBoxResult.Yes);
        assertEquals(List.of("F1:1", "F2:0"), sql("select fnumber, fisglobaldefault from t_cts_nametextconfig order by fnumber"));
        assertEquals(List.of(f1 + ":1"), sql("select fid, fisdefault from t_cts_nameconfigcountries where fid = " + f1));
    }

    /**
     * A null pk opens a new record; otherwise the record loads in edit status.
     */
    private static FormView open(String form, Object pk) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(form);
        if (pk != null) {
            parameter.setPkId(pk);
            parameter.setStatus(OperationStatus.EDIT);
        }
        return FormView.open(parameter, null);
    }

    /** Saves a structure through its form with the given rows shown. */
    private static long structure(String number, int... shownRows) {
        // Row indices follow the order in which a new structure lists its preset rows: 0 title, 1
        // lastname, 2 firstname, 3 middlename, 4 positionaltitle.
        FormView view = open(STRUCT, null);
        view.getModel().setValue("number", number);
        for (int row : shownRows) {
            view.getModel().setValue("isshow", true, row);
        }
        view.invokeOperation("save");
        return view.getModel().getDataEntity().getLong("id");
    }

    /** A new format on a structure showing last and first name, with a default country row per country. */
    private static FormView newFormat(String number, boolean globalDefault, long... countries) {
        FormView view = open(FORMAT, null);
        BaseModel model = view.getModel();
        // Each format gets its own structure, numbered after the format and showing rows 1 and 2,
        // so its field rows are last and first name.
        model.setValue("nameconfig", structure(number + "S", 1, 2));
        model.setValue("number", number);
        model.setValue("name", number);
        model.setValue("isglobaldefault", globalDefault);
        for (int i = 0; i < countries.length; i++) {
            model.createNewEntryRow("entryentity1");
            model.setValue("country", countries[i], i);
            // Only the first country row is marked default; every later row gets isdefault false.
            model.setValue("isdefault", i == 0, i);
        }
        return view;
    }

    private static long saveFormat(String number, boolean globalDefault, long... countries) {
        FormView view = newFormat(number, globalDefault, countries);
        view.invokeOperation("save");
        // A pending confirmation would leave the record unsaved, so the helper fails here instead
        // of returning the id of an unstored format.
        assertTrue(view.confirms.isEmpty(), "nothing to confirm: saved at once");
        return view.getModel().getDataEntity().getLong("id");
    }

    private static long country(String number, String name) {
        DynamicObject country = BusinessDataServiceHelper.newDynamicObject("bd_country");
        country.set("number", number);
        country.set("name", name);
        SaveServiceHelper.save(new DynamicObject[]{country});
        return country.getLong("id");
    }

    private static List<String> panels(FormView view) {
        List<String> panels = new ArrayList<>();
        for (Map<String, Object> panel : view.customControls) {
            // Each custom control becomes its id, then its item names joined by spaces, with an
            // asterisk on items whose field has mustInput true.
            panels.add(panel.get("id") + ": " + ((List<?>) panel.get("items")).stream().map(item -> (Map<?, ?>) item)
                    .map(item -> item.get("name") + (Boolean.TRUE.equals(((Map<?, ?>) item.get("field")).get("mustInput")) ? "*" : ""))
                    .collect(Collectors.joining(" ")));
        }
        return panels;
    }

    private static List<String> sql(String select) {
        // Every result row becomes its column values read as strings and joined by colons, for
        // example F1:1 for a number and its global default flag.
        return DB.query(DBRoute.basedata, select, rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                List<String> cells = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    cells.add(rs.getString(i));
                }
                rows.add(String.join(":", cells));
            }
            return rows;
        });
    }

    private static String last(List<String> messages) {
        // Reads the newest message; an empty list throws, so callers use it only after an
        // operation that adds one.
        return messages.get(messages.size() - 1);
    }
}

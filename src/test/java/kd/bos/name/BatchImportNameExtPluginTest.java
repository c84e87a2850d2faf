/*
 * Imports JSON rows into test_namesegbill through the shared importRows helper and checks that
 * name segments are joined into a multilingual name by the chosen or country-default name format.
 * reset stores country US, a structure with four preset fields and two formats. CNF has last and
 * first name and is assigned to country id 1000001. WEST has title, first, middle and last name
 * split by spaces and is assigned to US. Tests compare the helper's per-row messages and read each
 * stored name back by number.
 */
package kd.bos.name;

import static kd.bos.address.plugin.AddressImportPluginTest.importRows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Db;
import kd.bos.standin.Store;

class BatchImportNameExtPluginTest {

    @BeforeEach
    void reset() {
        Db.reset();
        save("bd_country", "{'id':1000002,'number':'US','name':'美国','enable':'1'}");
        // rows of the preset name fields title, lastname, firstname, middlename
        String title = "{'preconfigid':1100000000000000001", last = "{'preconfigid':1100000000000000002";
        String first = "{'preconfigid':1100000000000000003", middle = "{'preconfigid':1100000000000000004";
        // Last and first name are marked required and shown; middle name and title are only shown.
        save("cts_nameconfigstruct", "{'id':9101,'number':'S1','entryentity':[" + last + ",'isshow':true,'ismustinput':true},"
                + first + ",'isshow':true,'ismustinput':true}," + middle + ",'isshow':true}," + title + ",'isshow':true}]}");
        save("cts_nameconfigformat", "{'id':9201,'number':'CNF','name':'中文姓名','enable':'1','nameconfig':9101,'entryentity':["
                        + last + ",'isinclude':true}," + first + ",'isinclude':true}],'entryentity1':[{'country':1000001,'isdefault':true}]}",
                "{'id':9202,'number':'WEST','name':'西式姓名','enable':'1','nameconfig':9101,'entryentity':[" + title + ",'isinclude':true,"
                        + "'isspacesplit':true}," + first + ",'isinclude':true,'isspacesplit':true}," + middle + ",'isinclude':true,"
                        + "'isspacesplit':true}," + last + ",'isinclude':true}],'entryentity1':[{'country':1000002,'isdefault':true}]}");
    }

    /**
     * Each JSON string, parsed by fastjson, becomes one stored row of the entity's data type.
     */
    private static void save(String entity, String... rows) {
        for (String row : rows) {
            Store.save(Store.fromJson(EntityMetadataCache.getDataEntityType(entity), JSON.parseObject(row)));
        }
    }

    private static ListView list() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("test_namesegbill");
        return ListView.open(parameter, null);
    }

    private static LocaleString name(String number) {
        // Loads with an empty field list and returns the name as a LocaleString, so each assert
        // checks one language.
        DynamicObject person = BusinessDataServiceHelper.loadSingle("test_namesegbill", "", new QFilter("number", "=", number).toArray());
        return (LocaleString) person.getLocaleString("name");
    }

    /**
     * P2 gives no format, so the WEST format, which is the default for US, applies; P7 names its
     * format by name instead of number. The Chinese format yields the same text under zh_CN and
     * zh_TW.
     */
    @Test
    void formatsTheSegmentsIntoTheNameInEveryLanguage() throws Exception {
        String rows = "[{\"number\":\"P1\",\"ns_style\":{\"number\":\"CNF\"},\"ns_country\":{\"number\":\"CN\"},\"ns_lastname\":\"张\",\"ns_firstname\":\"三\"},"
                + "{\"number\":\"P2\",\"ns_country\":{\"number\":\"US\"},\"ns_title\":\"先生\",\"ns_firstname\":\"John\",\"ns_middlename\":\"\",\"ns_lastname\":\"Smith\"},"
                + "{\"number\":\"P7\",\"ns_style\":{\"name\":\"中文姓名\"},\"ns_country\":{\"number\":\"CN\"},\"ns_lastname\":\"赵\",\"ns_firstname\":\"七\"}]";
        assertEquals(List.of("success: 3 of 3 row(s) imported into test_namesegbill"), importRows(list(), rows));
        assertEquals("赵七", name("P7").get("zh_CN"), "a format given by its name only");

        assertEquals("张三", name("P1").get("zh_CN"));
        assertEquals("张三", name("P1").get("zh_TW"));
        assertEquals("先生 John J. Smith", name("P2").get("en_US"));
    }

    /**
     * Each of the four rows fails one check: no format, no country, a format not assigned to the
     * given country, and a missing required last name; none is stored. Rerunning with
     * isNSCountryAllowedNull set to true lets only the country-less P4 through, so the summary
     * becomes 1 of 4.
     */
    @Test
    void refusesRowsWithoutFormatOrCountryOrWithAnUnassignedFormatOrMissingSegments() throws Exception {
        String rows = "[{\"number\":\"P3\",\"ns_firstname\":\"无\",\"ns_lastname\":\"格式\"},"
                + "{\"number\":\"P4\",\"ns_style\":{\"number\":\"CNF\"},\"ns_lastname\":\"李\",\"ns_firstname\":\"四\"},"
                + "{\"number\":\"P5\",\"ns_style\":{\"number\":\"WEST\"},\"ns_country\":{\"number\":\"CN\"},\"ns_lastname\":\"王\",\"ns_firstname\":\"五\"},"
                + "{\"number\":\"P6\",\"ns_style\":{\"number\":\"CNF\"},\"ns_country\":{\"number\":\"CN\"},\"ns_firstname\":\"六\"}]";
        List<String> expected = List.of("error: row 1: 姓名格式不能为空。", "error: row 2: 国家/地区不能为空。",
                "error: row 3: 姓名格式WEST未分配给国家或地区：CN，请修改数据或修改姓名格式配置。", "error: row 4: 姓名格式CNF要求姓必填。",
                "success: 0 of 4 row(s) imported into test_namesegbill");
        assertEquals(expected, importRows(list(), rows));

        List<String> allowed = importRows(list(), rows, "new", "isNSCountryAllowedNull", "true");
        assertEquals("success: 1 of 4 row(s) imported into test_namesegbill", allowed.get(3));
        assertEquals("李四", name("P4").get("zh_CN"));
    }
}

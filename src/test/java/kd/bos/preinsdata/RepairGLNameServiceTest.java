/*
 * Tests the two upgrade services that fill the missing languages of multilingual names. Each test
 * saves records through the platform helpers and runs beforeExecuteSqlWithResult with four empty
 * strings. It then reloads the records and checks that en_US and zh_TW now hold the zh_CN text.
 * RepairGLNameServiceImpl covers the "name" of cts_addressconfig and cts_nameconfigstruct.
 * RepairGLNameServiceImpl2 covers cts_zone "fullname" and cts_wordentry "newname". A language that
 * already has a non-empty text keeps it. An empty text counts as missing and is filled. When a
 * table is dropped, the second service reports failure.
 */
package kd.bos.preinsdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.standin.Db;

class RepairGLNameServiceTest {

    @BeforeEach
    void resetDatabase() {
        Db.reset();
    }

    /**
     * Creates one record of the entity with a single LocaleString field, saves it, and returns its
     * primary key as a Long so the test can reload it later.
     */
    private static long save(String entity, String field, LocaleString text) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        object.set(field, text);
        SaveServiceHelper.save(new DynamicObject[]{object});
        return (Long) object.getPkValue();
    }

    private static LocaleString texts(String zh, String en) {
        LocaleString text = new LocaleString();
        text.put("zh_CN", zh);
        // A null English text leaves en_US absent, while the second test passes "" to store an
        // empty en_US text; the two cases test missing and empty separately.
        if (en != null) {
            text.put("en_US", en);
        }
        return text;
    }

    private static LocaleString load(String entity, long id, String field) {
        return (LocaleString) BusinessDataServiceHelper.loadSingle(id, entity).getLocaleString(field);
    }

    @Test
    void fillsMissingLanguagesOfTheNamesFromTheDefaultLocale() {
        long format = save("cts_addressconfig", "name", texts("默认格式", null));
        long struct = save("cts_nameconfigstruct", "name", texts("姓名结构", "Name structure"));

        // The service takes four string arguments, and these tests pass an empty string for each
        // of them.
        UpgradeResult result = new RepairGLNameServiceImpl().beforeExecuteSqlWithResult("", "", "", "");

        assertTrue(result.isSuccess());
        assertEquals("RepairGLDataServiceImpl Success.", result.getLog());
        LocaleString formatName = load("cts_addressconfig", format, "name");
        assertEquals("默认格式", formatName.get("en_US"));
        assertEquals("默认格式", formatName.get("zh_TW"));
        LocaleString structName = load("cts_nameconfigstruct", struct, "name");
        assertEquals("Name structure", structName.get("en_US"), "a language that has a text keeps it");
        assertEquals("姓名结构", structName.get("zh_TW"));
    }

    @Test
    void secondStepRepairsTheOtherFieldsAndEntities() {
        // The en_US value is "" here, so the assertion below shows that an empty text is
        // overwritten just like a missing one.
        long zone = save("cts_zone", "fullname", texts("华南", ""));
        long word = save("cts_wordentry", "newname", texts("新词", null));

        UpgradeResult result = new RepairGLNameServiceImpl2().beforeExecuteSqlWithResult("", "", "", "");

        assertTrue(result.isSuccess());
        assertEquals("华南", load("cts_zone", zone, "fullname").get("en_US"), "an empty text is filled");
        assertEquals("新词", load("cts_wordentry", word, "newname").get("zh_TW"));
    }

    @Test
    void reportsTheErrorWhenAnEntityCannotBeRepaired() {
        // Dropping t_cts_zone_l before the run makes the cts_zone repair fail. The service is
        // expected to catch this and report it in its result, with an error text that starts with
        // the class's own prefix.
        Db.update("DROP TABLE t_cts_zone_l");

        UpgradeResult result = new RepairGLNameServiceImpl2().beforeExecuteSqlWithResult("", "", "", "");

        assertFalse(result.isSuccess());
        assertTrue(result.getErrorInfo().startsWith("RepairGLDataServiceImpl2 fail: "), result.getErrorInfo());
    }
}

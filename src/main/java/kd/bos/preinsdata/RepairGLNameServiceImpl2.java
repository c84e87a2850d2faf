/*
 * Runs as an upgrade step before SQL execution and repairs multilingual text fields of several
 * entities, with the default locale as the source language. It covers descriptions and other
 * fields as well as names, and an entity with two fields gets one list holding both keys in a
 * single call.
 */
package kd.bos.preinsdata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.mulilang.GLDataServiceHelper;

public class RepairGLNameServiceImpl2 implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            // Repairs run in sequence, so a failure leaves the later entities unrepaired and the
            // result marked unsuccessful.
            repairHistoryData();
            result.setLog("RepairGLDataServiceImpl2 Success.");
            result.setSuccess(true);
        } catch (Exception e) {
            result.setErrorInfo("RepairGLDataServiceImpl2 fail: " + e.getMessage());
            result.setSuccess(false);
        }
        return result;
    }

    private void repairHistoryData() {
        // Read once and shared by every repair call below.
        String srcLang = GLDataServiceHelper.getDefaultLocaleId();
        GLDataServiceHelper.repairData("cts_addresspreconfig", Collections.singletonList("name"), srcLang, true);
        GLDataServiceHelper.repairData("cts_nameconfigstruct", Collections.singletonList("description"), srcLang, true);
        GLDataServiceHelper.repairData("cts_nameprefield", Collections.singletonList("description"), srcLang, true);
        // Both field keys go in one list so the entity is handled in a single repair call.
        List<String> termWordLogFieldKeys = new ArrayList<>();
        termWordLogFieldKeys.add("name");
        termWordLogFieldKeys.add("description");
        GLDataServiceHelper.repairData("cts_termwordlog", termWordLogFieldKeys, srcLang, true);
        List<String> wordEntryFieldKeys = new ArrayList<>();
        wordEntryFieldKeys.add("name");
        wordEntryFieldKeys.add("newname");
        GLDataServiceHelper.repairData("cts_wordentry", wordEntryFieldKeys, srcLang, true);
        GLDataServiceHelper.repairData("cts_zone", Collections.singletonList("fullname"), srcLang, true);
        GLDataServiceHelper.repairData("cts_zonetype_config", Collections.singletonList("usage"), srcLang, true);
    }
}

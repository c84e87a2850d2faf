/*
 * Runs as an upgrade step before SQL execution and repairs the multilingual name field of four
 * configuration entities, using the default locale as the source language.
 */
package kd.bos.preinsdata;

import java.util.Collections;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.mulilang.GLDataServiceHelper;

public class RepairGLNameServiceImpl implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            // The four repairs run in order, so an exception in one stops the rest and is reported
            // through the catch below.
            repairHistoryData();
            result.setLog("RepairGLDataServiceImpl Success.");
            result.setSuccess(true);
        } catch (Exception e) {
            result.setErrorInfo("RepairGLDataServiceImpl fail: " + e.getMessage());
            result.setSuccess(false);
        }
        return result;
    }

    private void repairHistoryData() {
        String srcLang = GLDataServiceHelper.getDefaultLocaleId();
        GLDataServiceHelper.repairData("cts_nameconfigstruct", Collections.singletonList("name"), srcLang, true);
        GLDataServiceHelper.repairData("cts_nameconfigformat", Collections.singletonList("name"), srcLang, true);
        GLDataServiceHelper.repairData("cts_personal_identity", Collections.singletonList("name"), srcLang, true);
        GLDataServiceHelper.repairData("cts_addressconfig", Collections.singletonList("name"), srcLang, true);
    }
}

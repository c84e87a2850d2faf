/*
 * Before a batch import saves, runs BatchImportAddressHelper.saveCheck over the bill data with the
 * logger, context and main entity type, then continues with the base save.
 */
package kd.bos.address.plugin;

import java.util.List;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

public class AddressTestImportPlugin extends BatchImportPlugin {

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        BatchImportAddressHelper helper = new BatchImportAddressHelper();
        // The check runs before the base beforeSave is reached.
        helper.saveCheck(billdatas, logger, ctx, this.mainEntityType);
        super.beforeSave(billdatas, logger);
    }
}

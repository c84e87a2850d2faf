// Stand-in for the platform's batch import plug-in: the imported bills in batches through beforeSave and save; the
// rows left are saved through the entity's save operation.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Importer;

public class BatchImportPlugin {

    protected ImportContext ctx;
    protected MainEntityType mainEntityType;

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /** Saves each bill left through the entity's save operation; a refused one is logged as failed. */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        List<Object> saved = new ArrayList<>();
        for (ImportBillData row : rowdatas) {
            try {
                DynamicObject object = Importer.toObject(mainEntityType, row.getData(), ctx.getOption().get("importtype"));
                OperationResult result = OperationServiceHelper.executeOperate("save", mainEntityType.getName(),
                        new DynamicObject[]{object}, OperateOption.create());
                if (result.isSuccess()) {
                    saved.add(object.getPkValue());
                } else {
                    result.getAllErrorOrValidateInfo().forEach(m -> logger.log(row.getStartIndex(), m.getMessage()).fail());
                }
            } catch (RuntimeException e) {
                logger.log(row.getStartIndex(), Importer.message(e)).fail();
            }
        }
        return ApiResult.success(saved);
    }

    protected boolean isForceBatch() {
        return false;
    }

    protected int getBatchImportSize() {
        return 1000;
    }

    /** Imports the bills: in batches of getBatchImportSize() when isForceBatch(), else all at once; returns the count saved. */
    public int importBills(ImportContext ctx, MainEntityType type, List<ImportBillData> bills, ImportLogger logger) {
        this.ctx = ctx;
        this.mainEntityType = type;
        int size = isForceBatch() ? getBatchImportSize() : Math.max(1, bills.size());
        int saved = 0;
        for (int i = 0; i < bills.size(); i += size) {
            List<ImportBillData> batch = new ArrayList<>(bills.subList(i, Math.min(i + size, bills.size())));
            try {
                beforeSave(batch, logger);
                saved += ((List<?>) save(batch, logger).getData()).size();
            } catch (RuntimeException e) {
                batch.forEach(row -> logger.log(row.getStartIndex(), Importer.message(e)).fail());
            }
        }
        return saved;
    }
}

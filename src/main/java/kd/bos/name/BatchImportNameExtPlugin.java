/*
 * Runs the name-segment check and fix-up on imported rows before the normal pre-save steps of
 * batch import.
 */
package kd.bos.name;

import java.util.List;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

/**
 * 姓名-导入页面
 * 
 * @Description: 导入页面打开，处理业务逻辑
 */
public class BatchImportNameExtPlugin extends BatchImportPlugin {

    /**
     * 导入数据校验（注意：保存前事件）
     * 
     * @param rows 数据
     * @param logger 日志记录器
     */
    @Override
    protected void beforeSave(List<ImportBillData> rows, ImportLogger logger) {
        // 数据校验
        BatchImportNameExtHelper.checkAndModify(rows, logger, mainEntityType, ctx);
        // By this point, rows that failed the check have already been removed from rows, so the
        // parent only receives rows that passed.
        super.beforeSave(rows, logger);
    }
}

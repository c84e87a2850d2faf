/*
 * Stops a save when two entry rows share the same serial number and, for system records, hides the
 * row-editing and save buttons and locks the header and row fields. beforeDoOperation acts only on
 * Save operations, and afterBindData runs against the bound entry rows.
 */
package kd.bos.identity;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Description: 身份证件类型-表单插件
 */
public class IdentityCardNoPlugin extends AbstractFormPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof Save) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            Set<String> serialNos = new HashSet<>(10);
            for (DynamicObject entry : entryEntity) {
                String serialNo = entry.getString("serialno");
                // HashSet.add returns false on the second occurrence, so the first duplicate stops
                // the scan. Two rows whose serial number is null also count as duplicates.
                if (!serialNos.add(serialNo)) {
                    String msg = String.format(ResManager.loadKDString("%s:单据体编号重复。", "IdentityCardNoPlugin_0",
                                        "bos-address-formplugin", new Object[0]), serialNo);
                    this.getView().showTipNotification(msg);
                    // Cancelling the operation keeps the save from running, and the status is not
                    // changed.
                    args.setCancel(true);
                    return;
                }
            }
            // 保存前将状态字段置为 C
            getModel().setValue("status", 'C');
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");

        for (int i = 0; i < entryEntity.size(); i++) {
            // Rows are checked one at a time. The header controls are hidden or locked once any
            // system row is found, but the row fields are locked only for row i.
            if (entryEntity.get(i).getBoolean("issystem")) {
                // 系统参数直接隐藏添加行/删除行
                getView().setVisible(Boolean.FALSE, "advconbaritemap", "advconbaritemap1", "bar_save");
                // 系统参数锁定基础属性
                getView().setEnable(Boolean.FALSE, "name", "number", "group");
                // 系统参数锁定编码、名称、展示形式、正则表达式（单据体）
                getView().setEnable(Boolean.FALSE, i, "serialno", "formatname", "displayformat", "regularexpression");
            }
        }
    }
}

/*
 * Takes over the disable operation on the zone type list and carries it out itself. Each selected
 * row is checked against cts_zonetype_config for already being disabled, and then against cts_zone
 * for enabled zones of that type. A row failing either check gets an error message and is removed
 * from the operation's selected rows. The remaining ids are written back with enable '0' in one
 * update. The user then sees a success tip if every row passed, or otherwise the collected errors,
 * and the list is refreshed.
 */
package kd.bos.address.plugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 行政区域分组自定义行政区域选择类型表单插件,用于控制点击禁用时的过滤
 *
 * @see kd.bos.address.plugin.ZoneTypePlugin
 * @see kd.bos.address.plugin.ZoneTypeConfigFormPlugin
 */
public class ZoneTypeListPlugin extends AbstractListPlugin {
    private static final String DISABLE = "disable";
    private static final String CTS_ZONE = "cts_zone";
    private static final String ENABLE = "enable";
    private static final String _ID = "id";
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (!(source instanceof Donothing)) {
            return;
        }
        Donothing op = (Donothing) source;
        String operateKey = op.getOperateKey();
        // Other Donothing operation keys fall through with no action.
        if (DISABLE.equals(operateKey)) {
            HashSet<Object> errorPkIds = new HashSet<>(16);
            List<Object> successPkIds = new ArrayList<>(10);
            //选中行
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            //选中行数
            int size = listSelectedData.size();
            // The result objects are wired together before the loop; the error list is attached by
            // reference, so messages added later appear without setting it again. The bill count
            // is the original selection size.
            OperationResult operationResult = new OperationResult();
            ValidateResultCollection validateResultCollection = new ValidateResultCollection();
            ValidateResult validateResult = new ValidateResult();
            validateResultCollection.addValidateError(DISABLE, validateResult);
            validateResultCollection.setErrorPkIds(errorPkIds);
            List<OperateErrorInfo> operateErrorInfos = new ArrayList<>(10);
            validateResult.setAllErrorInfo(operateErrorInfos);
            operationResult.setValidateResult(validateResultCollection);
            operationResult.setBillCount(size);
            Iterator<ListSelectedRow> iterator = listSelectedData.iterator();
            while (iterator.hasNext()) {
                ListSelectedRow next = iterator.next();
                String number = next.getNumber();
                Object primaryKeyValue = next.getPrimaryKeyValue();

                //根据选中的该行id,查询是否已存在为禁用状态
                QFilter qFilter = new QFilter(_ID, "=", primaryKeyValue);//区域分组选择类型设置下的id与行政区域分组下的分组类型id
                // enable '0' marks a disabled record, so a match means the row is already
                // disabled.
                QFilter[] qFilters = qFilter.and(ENABLE, "=", '0').toArray();
                // Queried with no select fields, so only whether a record exists matters.
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("cts_zonetype_config", "", qFilters);
                if (dynamicObject != null) {
                    OperateErrorInfo errorInfo = new OperateErrorInfo();
                    errorInfo.setLevel(ErrorLevel.Error);
                    // The row number is prefixed to the message, e.g. a row numbered Z001 gives
                    // "Z001: " followed by the text.
                    errorInfo.setMessage(String.format(ResManager.loadKDString("%s数据已为禁用状态。", "ZoneTypeListPlugin_0", "bos-address-formplugin"), number + ": "));
                    operateErrorInfos.add(errorInfo);
                    // Removing through the iterator drops the row from the operation's own
                    // selected-row collection.
                    iterator.remove();
                } else {
                    //判断是否存在可用的区域
                    qFilters = new QFilter("zonetype", "=", primaryKeyValue).and(new QFilter(ENABLE, "=", '1'))
                            .toArray();
                    // Looks for zones of this type with enable '1'; any such zone blocks disabling
                    // the type.
                    boolean exists = QueryServiceHelper.exists(CTS_ZONE, qFilters);
                    if (exists) {
                        OperateErrorInfo errorInfo = new OperateErrorInfo();
                        errorInfo.setLevel(ErrorLevel.Error);
                        errorInfo.setMessage(String.format(ResManager.loadKDString("%s存在可用的区域，请先禁用该类型的区域。", "ZoneTypeListPlugin_1", "bos-address-formplugin"), number + ": "));
                        operateErrorInfos.add(errorInfo);
                        iterator.remove();
                    } else {
                        // Only rows that pass both checks are collected for the update.
                        successPkIds.add(primaryKeyValue);
                    }
                }
            }
            operationResult.setSuccessPkIds(successPkIds);

            //禁用操作
            int ssize = successPkIds.size();
            // Each object carries just the id and enable '0', built from the entity's metadata, so
            // the update writes the disabled status for those ids.
            DynamicObject[] dynamicObjects = new DynamicObject[ssize];
            for (int i = 0; i < ssize; i++) {
                DynamicObject dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType("cts_zonetype_config"));
                dynamicObject.set(_ID, successPkIds.get(i));
                dynamicObject.set(ENABLE, '0');
                dynamicObjects[i] = dynamicObject;
            }
            // The update is skipped when no row passed.
            if (ssize != 0) {
                SaveServiceHelper.update(dynamicObjects);
            }


            //结果通知
            if (size == ssize) {
                // size equals ssize only when every selected row passed; an empty selection also
                // gives 0 == 0 and shows success.
                this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "ZoneTypeListPlugin_2", "bos-address-formplugin"));
            } else {
                // Otherwise the result dialog lists each rejected row's message.
                this.getView().showOperationResult(operationResult);
            }

            //更新页面
            BillList billlistap = (BillList) this.getView().getControl("billlistap");
            // Refreshes the list so the new enable status is shown.
            billlistap.refresh();
        }
    }
}

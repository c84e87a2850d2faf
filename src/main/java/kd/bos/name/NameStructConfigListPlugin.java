/*
 * Turns the list's do-nothing operation into a guarded delete of name-structure configuration
 * records. beforeDoOperation only opens a yes/no confirmation whose callback id is "delete". On
 * Yes, confirmCallBack calls showConfirmMsg, which takes out of the selection each selected row
 * that is referenced or flagged issystem '1', shows an OperationResult with the reasons, and
 * returns the keys that are left. confirmCallBack then deletes only those keys, clears the
 * selection and refreshes the list. The sorting runs inside the callback, so nothing is checked or
 * removed until the user confirms.
 */
package kd.bos.name;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class NameStructConfigListPlugin extends AbstractListPlugin {
    /**
     * Key under which the single ValidateResult is registered in the ValidateResultCollection
     * built by showConfirmMsg.
     */
    private static final String DISABLE = "47160c2b000000ac";
    /**
     * Entity used for the reference check, the preset query, the metadata lookup and the delete
     * itself.
     */
    private static final String CTS_NAMECONFIG_STRUCT = "cts_nameconfigstruct";
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        // Only Donothing operations are caught here; the listener id "delete" is the value
        // confirmCallBack matches before acting.
        if (source instanceof Donothing) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("delete", this);
            confirmCallBacks.setView(this.getView());
            getView().showConfirm(ResManager.loadKDString("删除选中的记录后将无法恢复，确定要删除该记录吗？", "NameStructConfigListPlugin_0", "bos-address-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
        }


    }

    /**
     * The reference check runs before the preset check, so a row that is both is reported only as
     * referenced. size is read before the loop, so billCount counts every selected row. Example: 3
     * rows selected, one referenced and one preset, gives billCount 3, two errorPkIds and a
     * returned list of one key.
     */
    private List<Object> showConfirmMsg() {
        // 被引用的数据编码
        HashSet<Object> refNumbers = new HashSet<>(16);
        // 预置数据不可以删除
        List<String> presetNumbers = new ArrayList<>();
        // 未被引用且非预置，可以删除
        List<Object> successPkIds = new ArrayList<>(10);
        // 不可删除的数据
        HashSet<Object> errorPkIds = new HashSet<>(16);
        ListSelectedRowCollection listSelectedData = getSelectedRows();
        // 选中的行
        int size = listSelectedData.size();
        Iterator<ListSelectedRow> iterator = listSelectedData.iterator();
        while (iterator.hasNext()) {
            ListSelectedRow next = iterator.next();
            String number = next.getNumber();
            Object primaryKeyValue = next.getPrimaryKeyValue();
            boolean refrenced = BaseDataRefrenceHelper.isRefrenced(CTS_NAMECONFIG_STRUCT, primaryKeyValue);
            if (refrenced) {
                refNumbers.add(number);
                errorPkIds.add(primaryKeyValue);
                // Removing through the iterator drops rejected rows from the selection collection
                // itself, leaving only deletable rows in it.
                iterator.remove();
                continue;
            }
            // 是否是预置数据
            QFilter presetFilter = new QFilter("id", "=", primaryKeyValue).and("issystem", "=", '1');
            // Each remaining row costs one exists query, on top of its reference check.
            boolean exists = QueryServiceHelper.exists(CTS_NAMECONFIG_STRUCT, presetFilter.toArray());
            if (exists) {
                presetNumbers.add(number);
                errorPkIds.add(primaryKeyValue);
                iterator.remove();
                continue;
            }
            successPkIds.add(primaryKeyValue);
        }

        OperationResult operationResult = new OperationResult();
        ValidateResultCollection validateResultCollection = new ValidateResultCollection();
        ValidateResult validateResult = new ValidateResult();
        validateResultCollection.addValidateError(DISABLE, validateResult);
        validateResultCollection.setErrorPkIds(errorPkIds);
        // This list is attached to validateResult before any message is added, so the messages
        // added below reach the result through this shared list.
        List<OperateErrorInfo> operateErrorInfos = new ArrayList<>(10);
        validateResult.setAllErrorInfo(operateErrorInfos);
        operationResult.setValidateResult(validateResultCollection);
        operationResult.setBillCount(size);
        // Gives one message per referenced number. refNumbers is a HashSet, so duplicate numbers give
        // one message and the order is not fixed. For number "A01", "A01: " fills the %s.
        for (Object refNumber : refNumbers) {
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setLevel(ErrorLevel.Error);
            errorInfo.setMessage(String.format(ResManager.loadKDString(
                    "%s已经被引用，不可删除。",
                    "NameStructConfigListPlugin_1",
                    "bos-address-formplugin",
                    new Object[0]),(refNumber + ": "))
            );
            operateErrorInfos.add(errorInfo);
        }
        // Only the first preset number goes into the message: for presets "P1" and "P2" the text
        // is filled with "P1: ".
        if (presetNumbers.size() != 0) {
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setLevel(ErrorLevel.Error);
            errorInfo.setMessage(String.format(ResManager.loadKDString(
                    "%s预置数据不可删除。",
                    "NameStructConfigListPlugin_3",
                    "bos-address-formplugin",
                    new Object[0]), (presetNumbers.get(0) + ": "))
            );
            operateErrorInfos.add(errorInfo);
        }
        // An empty list means no row was rejected, so a single Info success message becomes the
        // only entry.
        if (operateErrorInfos.size() == 0) {
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setLevel(ErrorLevel.Info);
            errorInfo.setMessage(ResManager.loadKDString("删除成功。", "NameStructConfigListPlugin_4", "bos-address-formplugin", new Object[0]));
            operateErrorInfos.add(errorInfo);
        }
        operationResult.setSuccessPkIds(successPkIds);
        operationResult.setShowMessage(false);
        getView().showOperationResult(operationResult);
        return successPkIds;
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Both the callback id and a Yes answer are required; any other answer leaves the
        // selection and data untouched.
        if (Objects.equals("delete", messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            List<Object> pkIds = showConfirmMsg();
            MainEntityType structEntityType = EntityMetadataCache.getDataEntityType(CTS_NAMECONFIG_STRUCT);
            // Only keys returned by showConfirmMsg are passed, so rejected rows never reach the
            // delete; if every row was rejected the array is empty.
            DeleteServiceHelper.delete(structEntityType, pkIds.toArray());
            BillList billlistap = this.getControl("billlistap");
            billlistap.clearSelection();
            billlistap.refresh();
        }
    }
}

// Stand-in internals: the work of a page's operations (save, delete, enable/disable through the operation
// service; entry row deletion; close) and the text of a result as a person sees it.
package kd.bos.mvc.form;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.operation.OperationServiceHelper;

final class OperationResults {

    private OperationResults() {
    }

    static OperationResult run(FormView view, String key, String type, JSONObject operation) {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        switch (type) {
            case "save":
            case "delete":
            case "statusconvert": {
                DynamicObject dataEntity = view.getModel().getDataEntity(true);
                result = OperationServiceHelper.executeOperate(key, view.getModel().getDataEntityType().getName(),
                        new DynamicObject[]{dataEntity}, OperateOption.create());
                if (result.isSuccess() && "save".equals(type)) {
                    view.getFormShowParameter().setStatus(OperationStatus.EDIT);
                    view.getFormShowParameter().setPkId(dataEntity.getPkValue());
                    view.getModel().setDataChanged(false);
                }
                break;
            }
            case "deleteentry": {
                String entry = operation.getString("entry");
                view.getModel().deleteEntryRow(entry, view.getModel().getEntryCurrentRowIndex(entry));
                break;
            }
            case "close":
                view.close();
                break;
            default:
                break;
        }
        return result;
    }

    /** Whether the person is shown the result as an error: it carries an error message, or failed with no message. */
    static boolean failed(OperationResult result) {
        List<IOperateInfo> infos = result.getAllErrorOrValidateInfo();
        return infos.isEmpty() ? !result.isSuccess()
                : infos.stream().anyMatch(info -> info instanceof OperateErrorInfo && ((OperateErrorInfo) info).getLevel() == ErrorLevel.Error);
    }

    static String describe(OperationResult result) {
        String messages = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
                .collect(Collectors.joining("; "));
        return messages.isEmpty() ? String.valueOf(result.getSuccessPkIds()) : messages;
    }
}

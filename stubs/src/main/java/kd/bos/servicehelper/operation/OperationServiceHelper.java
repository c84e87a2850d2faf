// Stand-in for the platform's operation service: runs an entity's operation as its metadata names it, with its plug-ins and validators.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.standin.MetaFiles;
import kd.bos.standin.Store;

public class OperationServiceHelper {

    /**
     * Runs the operation: plug-ins add validators, each validator checks the entities; an error message or a
     * KDBizException stops it with its messages; else the transaction steps and the work of the operation's type.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        // The option is never read in this stub, whereas the platform's operation service takes
        // its settings from it.
        JSONObject operation = operation(entityNumber, operationKey);
        OperationResult result = new OperationResult();
        result.setBillCount(dataEntities.length);
        try {
            List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
            JSONArray classes = operation.getJSONArray("plugins");
            for (int i = 0; classes != null && i < classes.size(); i++) {
                plugins.add((AbstractOperationServicePlugIn) Class.forName(classes.getString(i)).getDeclaredConstructor().newInstance());
            }
            AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
            plugins.forEach(p -> p.onAddValidators(validators));
            ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
            for (int i = 0; i < dataEntities.length; i++) {
                extended[i] = new ExtendedDataEntity(dataEntities[i]);
            }
            boolean refused = false;
            for (AbstractValidator validator : validators.getValidators()) {
                validator.setDataEntities(extended);
                validator.validate();
                ValidateResult messages = validator.getValidateResult();
                if (!messages.getAllErrorInfo().isEmpty()) {
                    result.getValidateResult().addValidateError(validator.getClass().getName(), messages);
                    refused |= messages.getAllErrorInfo().stream().anyMatch(m -> m.getLevel() == ErrorLevel.Error);
                }
            }
            if (refused) {
                return result;
            }
            // These args carry no entities and no cancel is checked, whereas the platform passes
            // the entities and stops the operation when a plug-in cancels here.
            plugins.forEach(p -> p.beforeExecuteOperationTransaction(new BeforeOperationArgs()));
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(dataEntities);
            // This method opens no transaction around these steps and never calls
            // endOperationTransaction, unlike the platform, which runs them in one transaction and
            // raises that event before commit.
            plugins.forEach(p -> p.beginOperationTransaction(begin));
            work(operation, EntityMetadataCache.getDataEntityType(entityNumber), dataEntities);
            plugins.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs()));
        } catch (KDBizException e) {
            OperateErrorInfo info = new OperateErrorInfo();
            info.setLevel(ErrorLevel.Error);
            info.setMessage(e.getMessage());
            ValidateResult messages = new ValidateResult();
            messages.getAllErrorInfo().add(info);
            result.getValidateResult().addValidateError(operationKey, messages);
            return result;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        for (DynamicObject dataEntity : dataEntities) {
            result.getSuccessPkIds().add(dataEntity.getPkValue());
        }
        result.setSuccess(true);
        return result;
    }

    /** The operation of that key in the entity's metadata; one not listed is taken as the plain operation of that type. */
    private static JSONObject operation(String entityNumber, String operationKey) {
        JSONArray operations = MetaFiles.get(entityNumber).getJSONArray("operations");
        for (int i = 0; operations != null && i < operations.size(); i++) {
            if (operationKey.equals(operations.getJSONObject(i).getString("key"))) {
                return operations.getJSONObject(i);
            }
        }
        return new JSONObject().fluentPut("key", operationKey).fluentPut("type", operationKey);
    }

    private static void work(JSONObject operation, MainEntityType type, DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            switch (operation.getString("type")) {
                case "save":
                    Store.save(dataEntity);
                    break;
                case "delete":
                    Store.delete(type, dataEntity.getPkValue());
                    break;
                case "statusconvert":
                    dataEntity.set("enable", operation.getString("value"));
                    Store.save(dataEntity);
                    break;
                default:
                    break;
            }
        }
    }
}

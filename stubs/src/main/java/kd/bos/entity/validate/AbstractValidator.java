// Stand-in for the platform's validator: checks the data entities an operation sets and collects messages.
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    private final ValidateResult validateResult = new ValidateResult();

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public abstract void validate();

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        OperateErrorInfo info = new OperateErrorInfo();
        info.setLevel(level);
        info.setMessage(message);
        info.setPkValue(dataEntity.getDataEntity().getPkValue());
        validateResult.getAllErrorInfo().add(info);
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }
}

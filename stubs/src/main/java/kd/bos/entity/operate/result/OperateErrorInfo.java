// Stand-in for the platform's operation error: level, message and the row it is about.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {

    private ErrorLevel level;
    private String message;
    private String errorCode;
    private Object pkValue;
    private String title;
    private String entityKey;

    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }
}

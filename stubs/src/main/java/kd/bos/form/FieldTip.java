// Stand-in for the platform's field tip: a note shown at a field (passed or failed check).
package kd.bos.form;

public class FieldTip {

    private String fieldKey;
    private boolean success;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}

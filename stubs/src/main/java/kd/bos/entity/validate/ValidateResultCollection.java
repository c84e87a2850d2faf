// Stand-in for the platform's validate results of an operation: the results of its validators and the refused keys.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ValidateResultCollection {

    private final List<ValidateResult> validateErrors = new ArrayList<>();
    private Set<Object> errorPkIds;

    public void addValidateError(String validatorKey, ValidateResult result) {
        validateErrors.add(result);
    }

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public void setErrorPkIds(Set<Object> errorPkIds) {
        this.errorPkIds = errorPkIds;
    }
}

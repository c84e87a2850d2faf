// Stand-in for the platform's address commit answer: whether the address was saved, its key or the error text.
package kd.bos.inte.api.address;

public class AddressCommitResult {

    private final Boolean success;
    private final Long id;
    private final String errorMsg;

    public AddressCommitResult(Boolean success, Long id, String errorMsg) {
        this.success = success;
        this.id = id;
        this.errorMsg = errorMsg;
    }

    public Boolean getSuccess() {
        return success;
    }

    public Long getId() {
        return id;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}

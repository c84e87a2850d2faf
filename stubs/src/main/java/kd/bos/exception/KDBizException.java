// Stand-in for the platform's business exception: stops an operation with a message for the user.
package kd.bos.exception;

public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(new ErrorCode("biz", message));
    }
}

// Stand-in of the host platform's API (kd.bos.*), not the host.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDException(ErrorCode code, Object... args) {
        super(code.getMessage() == null ? code.getCode() : String.format(code.getMessage(), args));
        this.errorCode = code;
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(String.format(code.getMessage(), args), cause);
        this.errorCode = code;
    }

    protected KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("biz", message);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}

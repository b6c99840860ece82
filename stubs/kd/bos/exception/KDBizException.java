// Stand-in for the host platform's API (kd.bos): the unchecked business exception; its message is
// the error code's template formatted with the arguments.
package kd.bos.exception;

import java.util.IllegalFormatException;

public class KDBizException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDBizException(String message) {
        super(message);
        this.errorCode = null;
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static String format(ErrorCode errorCode, Object... args) {
        if (errorCode == null || errorCode.getMessage() == null) {
            return null;
        }
        if (args == null || args.length == 0) {
            return errorCode.getMessage();
        }
        try {
            return String.format(errorCode.getMessage(), args);
        } catch (IllegalFormatException e) {
            return errorCode.getMessage();
        }
    }
}

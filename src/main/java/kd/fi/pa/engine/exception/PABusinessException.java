/*
 * Business exception whose ErrorCode comes from a PABusinessErrorCodeBox; the varargs go to the
 * parent to fill that code's %s message template, optionally with a cause.
 */
package kd.fi.pa.engine.exception;

import kd.bos.exception.KDBizException;

/**
 * 业务异常
 */
public class PABusinessException extends KDBizException {
    private static final long serialVersionUID = -942637938172433746L;

    public PABusinessException(PABusinessErrorCodeBox errorCodeBox, Object... args) {
        super(errorCodeBox.getErrorCode(), args);
    }

    public PABusinessException(Throwable cause, PABusinessErrorCodeBox errorCodeBox, Object... args) {
        super(cause, errorCodeBox.getErrorCode(), args);
    }
}

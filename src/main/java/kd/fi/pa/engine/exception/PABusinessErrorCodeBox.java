/*
 * Fixed set of three error categories, each turned into a platform ErrorCode whose id is "fi.pa."
 * plus the category and whose message is a format template.
 */
package kd.fi.pa.engine.exception;

import kd.bos.exception.ErrorCode;

public class PABusinessErrorCodeBox {

    public static final PABusinessErrorCodeBox BUSINESS = create("BUSINESS");
    public static final PABusinessErrorCodeBox SYSTEM = create("SYSTEM");
    public static final PABusinessErrorCodeBox OTHER = create("OTHER");

    private final String code;

    private PABusinessErrorCodeBox(String code) {
        this.code = code;
    }

    private static PABusinessErrorCodeBox create(String code) {
        return new PABusinessErrorCodeBox(code);
    }

    /**
     * BUSINESS uses a bare %s so the caller's text shows with no prefix; SYSTEM and OTHER add an
     * [FI-PA] prefix before it.
     */
    private String getMessage() {
        String message;
        switch (code) {
            case "BUSINESS":
                message = "%s";
                break;
            case "SYSTEM":
                message = "[FI-PA]System error:%s";
                break;
            case "OTHER":
                message = "[FI-PA]Other error:%s";
                break;
            default:
                message = "undefined code: " + code;
                break;
        }
        return message;
    }

    /**
     * Package-private and builds a new ErrorCode on each call, e.g. SYSTEM gives the id
     * fi.pa.SYSTEM.
     */
    ErrorCode getErrorCode() {
        return new ErrorCode("fi.pa." + code, getMessage());
    }

    public boolean match(PABusinessException e) {
        return this.getErrorCode().equals(e.getErrorCode());
    }

}

/*
 * Status codes "1" to "3" of an execution log; getCodeString returns the stored text, and no
 * lookup by code is offered.
 */
package kd.fi.pa.common.enums;

/**
 * 执行日志状态（execution_status）
 */
public enum PASyncLogStatusEnum {

    /**
     * 执行中
     */
    PROCESSING("1"),

    /**
     * 成功
     */
    SUCCESS("2"),

    /**
     * 失败
     */
    FAILURE("3");

    private final String code;

    PASyncLogStatusEnum(String code) {
        this.code = code;
    }

    public String getCodeString() {
        return code;
    }
}

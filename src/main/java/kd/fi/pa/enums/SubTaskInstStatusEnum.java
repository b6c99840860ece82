/*
 * Sub-task instance states in the task management service, coded "1" doing, "2" done, "3" failed.
 */
package kd.fi.pa.enums;

/**
 * 任务管理服务中子任务实例的状态
 */
public enum SubTaskInstStatusEnum {

    /**
     * 执行中
     */
    DOING("1"),

    /**
     * 已完成
     */
    DONE("2"),

    /**
     * 失败
     */
    FAILED("3");

    private final String code;

    SubTaskInstStatusEnum(String code) {
        this.code = code;
    }

    /**
     * Returns the string code, e.g. "3" for FAILED.
     */
    public String getCodeString() {
        return code;
    }
}

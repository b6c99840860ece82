package kd.fi.pa.enums;

/**
 * 执行方式
 */
public enum ExecutionModeEnum {

    /**
     * 冲销
     */
    writeOff,

    /**
     * 调整
     */
    adjust
}

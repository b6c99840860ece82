/*
 * Write-off scope codes '1' to '3': one rule run, one adjustment run, or a batch by organization
 * and period.
 */
package kd.fi.pa.enums;

/**
 * 冲销类型
 */
public enum WriteOffTypeEnum {

    /**
     * 冲销一次规则执行
     */
    SINGLE_RULE('1'),

    /**
     * 冲销一次调整执行
     */
    SINGLE_ADJUST('2'),

    /**
     * 按组织期间批量冲销
     */
    BATCH('3');

    private final char code;

    WriteOffTypeEnum(char code) {
        this.code = code;
    }

    public char getCode() {
        return code;
    }
}

/*
 * Execution type codes; manual execution is stored as "1".
 */
package kd.fi.pa.enums;

/**
 * 执行类型
 */
public enum ExecutionTypeEnum {

    /**
     * 手工执行
     */
    MANUAL("1");

    private final String code;

    ExecutionTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

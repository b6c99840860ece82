/*
 * Filter conditions for sender and receiver dimensions, each pairing a stored code with a QFilter
 * comparison operator.
 */
package kd.fi.pa.enums;

/**
 * 维度过滤条件（发送方combofield、接收方comboreceive）
 */
public enum FilterConditionEnum {

    /**
     * 全部
     */
    ALL("0", null),

    /**
     * 包含
     */
    IN("1", "in"),

    /**
     * 不包含
     */
    NOT_IN("2", "not in"),

    /**
     * 为空
     */
    IS_NULL("3", "is null"),

    /**
     * 不为空
     */
    IS_NOTNULL("4", "is not null");

    private final String code;

    /**
     * 对应的QFilter比较符
     */
    private final String value;

    FilterConditionEnum(String code, String value) {
        this.code = code;
        this.value = value;
    }

    /**
     * Null for ALL, which means no comparison and so no filter.
     */
    public String getValue() {
        return value;
    }

    /**
     * Exact match on the stored code "0" to "4"; anything else, including null, returns null.
     */
    public static FilterConditionEnum getFilterConditionEnum(String code) {
        for (FilterConditionEnum condition : values()) {
            if (condition.code.equals(code)) {
                return condition;
            }
        }
        return null;
    }
}

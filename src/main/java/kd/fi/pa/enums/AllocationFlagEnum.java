/*
 * Maps stored flag-type codes "1" and "2" to the two ways an allocation flag gets its value.
 */
package kd.fi.pa.enums;

/**
 * 分摊标记类型（flagentryentity.f_flagtype）
 */
public enum AllocationFlagEnum {

    /**
     * 取发送方维度值
     */
    SENDER("1"),

    /**
     * 取固定值
     */
    VALUE("2");

    private final String code;

    AllocationFlagEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

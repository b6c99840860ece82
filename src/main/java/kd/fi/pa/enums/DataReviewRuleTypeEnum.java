/*
 * Maps rule-type codes "A" and "B" to derivation and share; the enum has no getter for the code.
 */
package kd.fi.pa.enums;

/**
 * 规则执行日志的规则类型（pa_ruleexeclog.rule_type）
 */
public enum DataReviewRuleTypeEnum {

    /**
     * 推导
     */
    DERIVATION("A"),

    /**
     * 分摊
     */
    SHARE("B");

    private final String code;

    DataReviewRuleTypeEnum(String code) {
        this.code = code;
    }

    /**
     * Case-sensitive: "a" and null both return null.
     */
    public static DataReviewRuleTypeEnum getEnumByCode(String code) {
        for (DataReviewRuleTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}

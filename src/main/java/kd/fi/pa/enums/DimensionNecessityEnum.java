/*
 * Codes "0" to "2" for the three dimensions a model must have: organization, period and accounting
 * element.
 */
package kd.fi.pa.enums;

/**
 * 模型必须维度（dimension_entry.necessity_dim）
 */
public enum DimensionNecessityEnum {

    /**
     * 组织
     */
    ORG("0"),

    /**
     * 时段
     */
    PERIOD("1"),

    /**
     * 核算要素
     */
    ACCOUNT("2");

    private final String code;

    DimensionNecessityEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Exact string match over values(); a null or unmatched code returns null.
     */
    public static DimensionNecessityEnum getEnum(String code) {
        for (DimensionNecessityEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}

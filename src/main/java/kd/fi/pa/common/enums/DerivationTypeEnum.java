/*
 * Maps the stored derivation-mode codes "1" to "3" to constants; getDerivationTypeEnum scans all
 * values and returns null for an unknown code.
 */
package kd.fi.pa.common.enums;

/**
 * 推导方式（pa_derivationrule.derivationmode）
 */
public enum DerivationTypeEnum {

    /**
     * 映射关系
     */
    DERIVATION_MAPPING_RELATIONSHIP("1"),

    /**
     * 映射表
     */
    DERIVATION_MAPPING_TABLE("2"),

    /**
     * 自定义条件
     */
    DERIVATION_CUSTOM("3");

    private final String type;

    DerivationTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public static DerivationTypeEnum getDerivationTypeEnum(String type) {
        for (DerivationTypeEnum value : values()) {
            // Calling equals on the constant's code keeps a null argument from throwing; null
            // simply matches nothing.
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}

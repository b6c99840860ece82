/*
 * Dimension type codes "0" to "6". BaseExportHandler.createProperty uses the result to choose the
 * property class for an import column.
 */
package kd.fi.pa.enums;

/**
 * 维度类型（pa_dimension.dimensiontype）
 */
public enum DimensionTypeEnum {

    /**
     * 无
     */
    NOTHING("0"),

    /**
     * 基础资料，主键类型取自来源实体
     */
    DATABASE("1"),

    /**
     * 辅助资料
     */
    ASSISTANTDATA("2"),

    /**
     * 枚举
     */
    DENUMS("3"),

    /**
     * 其他（文本）
     */
    OTHER("4"),

    /**
     * 期间
     */
    PERIOD("5"),

    /**
     * 日期
     */
    DATE("6");

    private final String code;

    DimensionTypeEnum(String code) {
        this.code = code;
    }

    /**
     * Exact string match; a null or unknown code returns null, which createProperty treats as a
     * text column.
     */
    public static DimensionTypeEnum getEnum(String code) {
        for (DimensionTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}

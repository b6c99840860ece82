/*
 * Codes "1" to "6" for trace-node business types, as summary and detail pairs for plain,
 * derivation and share data.
 */
package kd.fi.pa.enums;

/**
 * 数据追溯节点的业务类型
 */
public enum DataReviewBusinessTypeEnum {

    SUMMARY("1"),

    DETAIL("2"),

    DERIVATION_SUMMARY("3"),

    DERIVATION_DETAIL("4"),

    SHARE_SUMMARY("5"),

    SHARE_DETAIL("6");

    private final String code;

    DataReviewBusinessTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Linear scan over values(); a null or unknown code such as "7" returns null.
     */
    public static DataReviewBusinessTypeEnum getEnumByCode(String code) {
        for (DataReviewBusinessTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}

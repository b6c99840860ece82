/*
 * Codes "0" and "1" for whether a share rule allocates across organizations.
 */
package kd.fi.pa.enums;

/**
 * 分摊规则是否跨组织分摊（pa_sharerulenew.multiorgshare）
 */
public enum MultiOrgShareEnum {

    NO("0"),

    YES("1");

    private final String code;

    MultiOrgShareEnum(String code) {
        this.code = code;
    }

    /**
     * Exact match; any other value, including null, returns null.
     */
    public static MultiOrgShareEnum getEnum(String code) {
        for (MultiOrgShareEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}

/*
 * Maps the receive-rule codes "1" to "3" to constants; getShareTypeEnum scans them in declaration
 * order and returns null for an unknown or null code.
 */
package kd.fi.pa.common.enums;

/**
 * 分摊接收规则（pa_sharerulenew.receiverule）
 */
public enum ShareTypeEnum {

    /**
     * 按固定比例
     */
    SHARE_FIXED("1"),

    /**
     * 按共享因子
     */
    SHARE_FACTOR("2"),

    /**
     * 按核算要素金额
     */
    SHARE_SUBJECT("3");

    private final String type;

    ShareTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public static ShareTypeEnum getShareTypeEnum(String type) {
        for (ShareTypeEnum value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}

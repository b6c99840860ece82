/*
 * Maps the tail-difference codes "0" to "3" to constants; the lookup returns null for an unknown
 * or null code, and the enum offers no getter to read a constant's code back.
 */
package kd.fi.pa.common.enums;

/**
 * 分摊尾差处理方式（pa_sharerulenew.taildifferencetype）
 */
public enum TailDifferenceTypeEnum {

    /**
     * 不处理
     */
    NOT_PROCESS("0"),

    /**
     * 尾差计入最后一行
     */
    LAST_LINE("1"),

    /**
     * 尾差计入比例最大的行
     */
    MAX_RATE("2"),

    /**
     * 尾差计入比例绝对值最大的行
     */
    MAX_ABS_RATE("3");

    private final String type;

    TailDifferenceTypeEnum(String type) {
        this.type = type;
    }

    public static TailDifferenceTypeEnum getTailDifferenceTypeEnum(String type) {
        for (TailDifferenceTypeEnum value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}

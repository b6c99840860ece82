/*
 * Byte codes for whether a detail row has been summarized: 0 unused, 1 used.
 */
package kd.fi.pa.enums;

/**
 * 明细数据汇总状态（operationstatus），汇总数据按USED取数
 */
public enum OperationStatusEnum implements IByteCodeEnum<OperationStatusEnum> {

    /**
     * 未汇总
     */
    UNUSED((byte) 0),

    /**
     * 已汇总
     */
    USED((byte) 1);

    private final byte code;

    OperationStatusEnum(byte code) {
        this.code = code;
    }

    @Override
    public byte getCode() {
        return code;
    }

    @Override
    public OperationStatusEnum parse(Byte code) {
        // A null Byte is checked first so the comparison below never unboxes null; unmatched codes
        // such as 2 also give null.
        if (code != null) {
            for (OperationStatusEnum value : values()) {
                if (value.code == code) {
                    return value;
                }
            }
        }
        return null;
    }
}

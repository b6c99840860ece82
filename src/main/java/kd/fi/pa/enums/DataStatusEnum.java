/*
 * Byte status codes for model data rows. Each write-off status is the negation of its business
 * status, e.g. OFF_DERIVE is -2 for DERIVE 2, and SOURCE 0 has no write-off.
 */
package kd.fi.pa.enums;

/**
 * 模型数据状态（datastatus），冲销状态为对应业务状态的相反数
 */
public enum DataStatusEnum implements IByteCodeEnum<DataStatusEnum> {

    /**
     * 源数据
     */
    SOURCE((byte) 0),

    /**
     * 分摊
     */
    ALLOCATE((byte) 1),

    /**
     * 分摊冲销
     */
    OFF_ALLOCATE((byte) -1),

    /**
     * 推导
     */
    DERIVE((byte) 2),

    /**
     * 推导冲销
     */
    OFF_DERIVE((byte) -2),

    /**
     * 调整
     */
    ADJUST((byte) 3),

    /**
     * 调整冲销
     */
    OFF_ADJUST((byte) -3);

    private final byte code;

    DataStatusEnum(byte code) {
        this.code = code;
    }

    @Override
    public byte getCode() {
        return code;
    }

    @Override
    public DataStatusEnum parse(Byte code) {
        // A null Byte returns null before unboxing; any code outside -3 to 3, such as 4, also
        // returns null.
        return code == null ? null : getEnumByCode(code);
    }

    public static DataStatusEnum getEnumByCode(byte code) {
        for (DataStatusEnum value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return null;
    }
}

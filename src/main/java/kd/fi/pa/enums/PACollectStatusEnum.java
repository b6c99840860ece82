/*
 * Byte codes telling detail rows (0) from summary rows (1) in model data.
 */
package kd.fi.pa.enums;

/**
 * 模型数据汇总标识（collectstatus）：明细行或汇总行
 */
public enum PACollectStatusEnum implements IByteCodeEnum<PACollectStatusEnum> {

    /**
     * 明细
     */
    DETAIL((byte) 0),

    /**
     * 汇总，与OperationStatusEnum.USED的编码相同
     */
    COLLECT((byte) 1);

    private final byte code;

    PACollectStatusEnum(byte code) {
        this.code = code;
    }

    @Override
    public byte getCode() {
        return code;
    }

    @Override
    public PACollectStatusEnum parse(Byte code) {
        // Null and any code other than 0 or 1 give null; the Byte is unboxed for the comparison.
        if (code != null) {
            for (PACollectStatusEnum value : values()) {
                if (value.code == code) {
                    return value;
                }
            }
        }
        return null;
    }
}

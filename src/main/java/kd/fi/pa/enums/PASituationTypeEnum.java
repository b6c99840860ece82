/*
 * Byte code for the data scenario; only the actual-figures scenario, code 0, exists.
 */
package kd.fi.pa.enums;

/**
 * 数据情景类型（situationtype）
 */
public enum PASituationTypeEnum implements IByteCodeEnum<PASituationTypeEnum> {

    /**
     * 实际数
     */
    ACTUAL((byte) 0);

    private final byte code;

    PASituationTypeEnum(byte code) {
        this.code = code;
    }

    @Override
    public byte getCode() {
        return code;
    }

    @Override
    public PASituationTypeEnum parse(Byte code) {
        // Only code 0 parses; null and every other value give null.
        return code != null && code == ACTUAL.code ? ACTUAL : null;
    }
}

/*
 * Measure type codes stored as single characters: '1' for ordinary and '2' for calculated.
 */
package kd.fi.pa.enums;

/**
 * 度量类型（pa_measure.measuretype）
 */
public enum MeasureTypeEnum {

    /**
     * 普通度量
     */
    ORDINARY('1'),

    /**
     * 计算度量，由普通度量按期间属性累计
     */
    CALCULATION('2');

    private final char code;

    MeasureTypeEnum(char code) {
        this.code = code;
    }

    public char getCode() {
        return code;
    }

    /**
     * Each char is turned into a one-character string before comparing, so "1" matches ORDINARY
     * while "12", "" or null match nothing.
     */
    public static MeasureTypeEnum getEnum(String code) {
        for (MeasureTypeEnum value : values()) {
            if (String.valueOf(value.code).equals(code)) {
                return value;
            }
        }
        return null;
    }
}

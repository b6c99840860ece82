/*
 * Share factor type codes; only by-period, stored as "0", is defined.
 */
package kd.fi.pa.enums;

/**
 * 共享因子类型（pa_sharefactor.factortype）
 */
public enum ShareFactorTypeEnum {

    /**
     * 按期间：因子分录的维度值以期间开头
     */
    PERIOD("0");

    private final String code;

    ShareFactorTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

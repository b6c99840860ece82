/*
 * Maps the schema's data-source code to constants: "1" for model data and "2" for a fixed value.
 */
package kd.fi.pa.cost;

/**
 * 本量利方案的数据来源（pa_cvprofitschema.datasourcetype）
 */
public enum CvprofitDataSourceTypeEnum {

    /**
     * 取分析模型数据
     */
    MODEL("1"),

    /**
     * 固定值
     */
    FIXED("2");

    private final String code;

    CvprofitDataSourceTypeEnum(String code) {
        this.code = code;
    }

    public boolean eq(String code) {
        // A null argument gives false, because the stored code is the receiver of equals.
        return this.code.equals(code);
    }
}

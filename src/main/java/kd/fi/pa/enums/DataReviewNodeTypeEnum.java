/*
 * Node kinds of the data trace graph, each with the string code used to identify it.
 */
package kd.fi.pa.enums;

/**
 * 数据追溯图的节点类型
 */
public enum DataReviewNodeTypeEnum {

    /**
     * 数据节点，可继续左追溯
     */
    NODE("node"),

    /**
     * 折叠的分摊明细
     */
    MORE("more"),

    /**
     * 左侧还可追溯的标记
     */
    SOURCE_MORE("sourceMore"),

    /**
     * 右侧还有数据的标记
     */
    TARGET_MORE("targetMore");

    private final String code;

    DataReviewNodeTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Matching is exact and case-sensitive, so "sourcemore" or null returns null.
     */
    public static DataReviewNodeTypeEnum getEnumByCode(String code) {
        for (DataReviewNodeTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}

/*
 * Mutable bean that holds two preformatted display strings, not ids or numbers; it can be filled
 * through the two-argument constructor or field by field through the setters.
 */
package kd.fi.pa.review.model;

/**
 * 分摊（或推导）信息：接收维度及其值，分摊比例
 */
public class ApportionInfo {
    /** 如 "部门：销售部" */
    private String dimension;
    /** 如 "30.00%"，汇总与推导为空 */
    private String ratio;

    public ApportionInfo() {
    }

    public ApportionInfo(String dimension, String ratio) {
        this.dimension = dimension;
        this.ratio = ratio;
    }

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public String getRatio() {
        return ratio;
    }

    public void setRatio(String ratio) {
        this.ratio = ratio;
    }
}

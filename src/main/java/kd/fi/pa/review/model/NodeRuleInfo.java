/*
 * Plain bean that pairs a rule's title with its detail text for display on a data node; both
 * fields are null until set.
 */
package kd.fi.pa.review.model;

/**
 * 节点所经规则：方式名称与维度说明
 */
public class NodeRuleInfo {
    private String title;
    private String detail;

    public NodeRuleInfo() {
    }

    public NodeRuleInfo(String title, String detail) {
        this.title = title;
        this.detail = detail;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}

/*
 * A collapsed group of apportion details in the review graph. It holds a label, the ids of the
 * hidden detail rows and their share, and reports its node type through getType. Subclasses
 * override getType to mark the left and right expansion points.
 */
package kd.fi.pa.review.model;

import java.util.List;

import kd.fi.pa.enums.DataReviewNodeTypeEnum;

/**
 * 折叠的分摊明细：展开时页面把dataIds传回buildShareDetailsBy
 */
public class MoreNode extends AbstractNode {
    private String id;
    /** 如 "3个分摊" */
    private String label;
    /** 折叠的分摊明细id */
    private List<Long> dataIds;
    /** 折叠部分占本次分摊的比例，如 "70.00%" */
    private String percentage;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List<Long> getDataIds() {
        return dataIds;
    }

    public void setDataIds(List<Long> dataIds) {
        this.dataIds = dataIds;
    }

    public String getPercentage() {
        return percentage;
    }

    public void setPercentage(String percentage) {
        this.percentage = percentage;
    }

    /**
     * The type is computed from the enum rather than stored, so there is no setter, and a subclass
     * changes it only by overriding this method.
     */
    public String getType() {
        return DataReviewNodeTypeEnum.MORE.getCode();
    }
}

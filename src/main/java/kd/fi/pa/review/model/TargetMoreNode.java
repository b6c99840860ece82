package kd.fi.pa.review.model;

import kd.fi.pa.enums.DataReviewNodeTypeEnum;

/**
 * 右侧还有数据的标记（+）
 */
public class TargetMoreNode extends AbstractNode {
    private String id;
    private String label;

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

    public String getType() {
        return DataReviewNodeTypeEnum.TARGET_MORE.getCode();
    }
}

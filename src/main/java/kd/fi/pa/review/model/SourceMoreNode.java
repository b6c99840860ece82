package kd.fi.pa.review.model;

import kd.fi.pa.enums.DataReviewNodeTypeEnum;

/**
 * 左侧还可追溯的标记（+）
 */
public class SourceMoreNode extends AbstractNode {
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
        return DataReviewNodeTypeEnum.SOURCE_MORE.getCode();
    }
}

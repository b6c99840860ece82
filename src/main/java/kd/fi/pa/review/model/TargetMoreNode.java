/*
 * Keeps every MoreNode field and changes only the node type code it reports.
 */
package kd.fi.pa.review.model;

import kd.fi.pa.enums.DataReviewNodeTypeEnum;

/**
 * 右侧还有数据的标记（+），只用到编号与标签
 */
public class TargetMoreNode extends MoreNode {

    @Override
    public String getType() {
        return DataReviewNodeTypeEnum.TARGET_MORE.getCode();
    }
}

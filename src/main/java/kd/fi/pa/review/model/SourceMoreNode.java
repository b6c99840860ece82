/*
 * A MoreNode that differs only in the node type code it reports to the page.
 */
package kd.fi.pa.review.model;

import kd.fi.pa.enums.DataReviewNodeTypeEnum;

/**
 * 左侧还可追溯的标记（+），只用到编号与标签
 */
public class SourceMoreNode extends MoreNode {

    @Override
    public String getType() {
        return DataReviewNodeTypeEnum.SOURCE_MORE.getCode();
    }
}

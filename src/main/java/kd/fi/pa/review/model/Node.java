/*
 * A data node of the review graph. It carries the ids that locate its model data, a flag for the
 * starting point, the detail timestamp of its step, and its display payload in NodeDataInfo.
 * toString turns the whole bean into JSON through fastjson, which reads the getters.
 */
package kd.fi.pa.review.model;

import com.alibaba.fastjson.JSON;

import kd.fi.pa.enums.DataReviewNodeTypeEnum;

/**
 * 追溯图的数据节点（汇总或明细），页面把它原样传回做左追溯
 */
public class Node extends AbstractNode {
    private String id;
    /** 节点类型，数据节点恒为node */
    private String type = DataReviewNodeTypeEnum.NODE.getCode();
    /** 是否为追溯起点 */
    private boolean main;
    private String modelId;
    /** 模型汇总或明细数据id */
    private String dataId;
    /** 节点所处步骤的明细时间戳，-1表示无可追溯 */
    private String detailDatestamp;
    private NodeDataInfo data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isMain() {
        return main;
    }

    public void setMain(boolean main) {
        this.main = main;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public String getDetailDatestamp() {
        return detailDatestamp;
    }

    public void setDetailDatestamp(String detailDatestamp) {
        this.detailDatestamp = detailDatestamp;
    }

    public NodeDataInfo getData() {
        return data;
    }

    public void setData(NodeDataInfo data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // fastjson serializes through the getters, so any getter added to this class also appears
        // in this string.
        return JSON.toJSONString(this);
    }
}

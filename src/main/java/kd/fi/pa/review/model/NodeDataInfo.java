/*
 * Display payload of one review data node. It holds the measure's number, name and value, the
 * business type code and its name, org and account labels, an optional apportion entry, and the
 * list of applied rules. It also holds ids that link the node to its rule execution log and, for
 * apportion summaries, to the detail node the amount passed through. Every field is a String, an
 * ApportionInfo or a list of NodeRuleInfo, set through plain setters.
 */
package kd.fi.pa.review.model;

import java.util.List;

/**
 * 数据节点的展示信息
 */
public class NodeDataInfo {
    private String measureNumber;
    private String measureName;
    /**
     * The measure value is kept as text, so any rounding or formatting is done by whoever sets it.
     */
    private String measureValue;
    /** 业务类型编码（DataReviewBusinessTypeEnum） */
    private String typeValue;
    /** 业务类型名称：明细/汇总 */
    private String type;
    /**
     * org and account hold display text, not primary keys.
     */
    private String org;
    private String account;
    private ApportionInfo apportion;
    /**
     * Left null until setRules is called; a node without rules may therefore carry null rather
     * than an empty list.
     */
    private List<NodeRuleInfo> rules;
    /** 规则执行日志id */
    private String subExecLogId;
    /** 分摊汇总经由的明细节点id及数据id */
    private String trunkDetailNodeId;
    private String trunkDetailDataId;

    public String getMeasureNumber() {
        return measureNumber;
    }

    public void setMeasureNumber(String measureNumber) {
        this.measureNumber = measureNumber;
    }

    public String getMeasureName() {
        return measureName;
    }

    public void setMeasureName(String measureName) {
        this.measureName = measureName;
    }

    public String getMeasureValue() {
        return measureValue;
    }

    public void setMeasureValue(String measureValue) {
        this.measureValue = measureValue;
    }

    public String getTypeValue() {
        return typeValue;
    }

    public void setTypeValue(String typeValue) {
        this.typeValue = typeValue;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public ApportionInfo getApportion() {
        return apportion;
    }

    public void setApportion(ApportionInfo apportion) {
        this.apportion = apportion;
    }

    public List<NodeRuleInfo> getRules() {
        return rules;
    }

    public void setRules(List<NodeRuleInfo> rules) {
        this.rules = rules;
    }

    public String getSubExecLogId() {
        return subExecLogId;
    }

    public void setSubExecLogId(String subExecLogId) {
        this.subExecLogId = subExecLogId;
    }

    public String getTrunkDetailNodeId() {
        return trunkDetailNodeId;
    }

    public void setTrunkDetailNodeId(String trunkDetailNodeId) {
        this.trunkDetailNodeId = trunkDetailNodeId;
    }

    public String getTrunkDetailDataId() {
        return trunkDetailDataId;
    }

    public void setTrunkDetailDataId(String trunkDetailDataId) {
        this.trunkDetailDataId = trunkDetailDataId;
    }
}

/*
 * Holds the impact information of one derivation rule for review: the rule's id and name, its
 * derivation type, the source base-data object, the write-mapping configuration, and the source
 * and target dimension lists. It is a plain mutable bean with no logic of its own. Every field
 * starts null until its setter runs, and each getter returns the stored reference as it is.
 */
package kd.fi.pa.review.dto;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.pa.common.enums.DerivationTypeEnum;

/**
 * 推导规则影响信息
 */
public class PADerivationRuleInfoDTO {
    /** 推导规则ID */
    private Long businessRuleId;
    /** 推导规则名称 */
    private String businessRuleName;
    /** 推导方式 */
    private DerivationTypeEnum derivationModeEnum;
    /** 基础数据源对象 */
    private DynamicObject sourceBaseData;
    /** 写入方式对映关系配置对象 */
    private DynamicObject mappingRelationship;
    /** 基础数据源对应维度数据集合 */
    private List<DynamicObject> sourceDimensionList;
    /** 基础数据写入维度数据集合 */
    private List<DynamicObject> targetDimensionList;

    /**
     * Returns null until setBusinessRuleId has been called; the id is a boxed Long, so a caller
     * that unboxes it must check for null first.
     */
    public Long getBusinessRuleId() {
        return businessRuleId;
    }

    public void setBusinessRuleId(Long businessRuleId) {
        this.businessRuleId = businessRuleId;
    }

    public String getBusinessRuleName() {
        return businessRuleName;
    }

    public void setBusinessRuleName(String businessRuleName) {
        this.businessRuleName = businessRuleName;
    }

    public DerivationTypeEnum getDerivationModeEnum() {
        return derivationModeEnum;
    }

    public void setDerivationModeEnum(DerivationTypeEnum derivationModeEnum) {
        this.derivationModeEnum = derivationModeEnum;
    }

    public DynamicObject getSourceBaseData() {
        return sourceBaseData;
    }

    public void setSourceBaseData(DynamicObject sourceBaseData) {
        this.sourceBaseData = sourceBaseData;
    }

    public DynamicObject getMappingRelationship() {
        return mappingRelationship;
    }

    public void setMappingRelationship(DynamicObject mappingRelationship) {
        this.mappingRelationship = mappingRelationship;
    }

    public List<DynamicObject> getSourceDimensionList() {
        return sourceDimensionList;
    }

    /**
     * Keeps the caller's list reference itself rather than a copy, so later changes to that list
     * show through getSourceDimensionList.
     */
    public void setSourceDimensionList(List<DynamicObject> sourceDimensionList) {
        this.sourceDimensionList = sourceDimensionList;
    }

    public List<DynamicObject> getTargetDimensionList() {
        return targetDimensionList;
    }

    /**
     * Like the source list, this stores the given reference, so the caller and this object share
     * one list.
     */
    public void setTargetDimensionList(List<DynamicObject> targetDimensionList) {
        this.targetDimensionList = targetDimensionList;
    }
}

/*
 * Carries the impact information of one allocation rule for review: id, name, allocation type,
 * factor object, a measure object, the sending and receiving dimension entries, and a list of
 * per-receiver ratio maps. It is a mutable bean with no logic. Every field stays null until set,
 * and each getter returns the stored reference unchanged. Nothing in the class checks that the
 * send, receive and ratio lists agree in size or order, so any such pairing is up to the code that
 * fills them.
 */
package kd.fi.pa.review.dto;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.pa.common.enums.ShareTypeEnum;

/**
 * 分摊规则影响信息
 */
public class PAShareRuleInfoDTO {

    // ===================== 基本信息 =======================
    /** 分摊规则ID */
    private Long businessRuleId;
    /** 分摊规则名称 */
    private String businessRuleName;
    /** 分摊方式 */
    private ShareTypeEnum shareTypeEnum;
    /** 指标因子对象 */
    private DynamicObject shareFactor;

    /**
     * Measure object for the rule; unlike the fields above it has no description of its own, and
     * the class only stores it.
     */
    private DynamicObject measure;
    /**
     * Each entry groups one DynamicObject with two strings; the class gives them no meaning or
     * order beyond keeping the list as supplied.
     */
    private List<ThreeTuple<DynamicObject, String, String>> sendDimensionInfos;
    /**
     * Same entry shape as the sending list, held separately so the two sides can be filled and
     * read independently.
     */
    private List<ThreeTuple<DynamicObject, String, String>> receiveDimensionInfos;

    /**
     * List of string-keyed maps; the class neither builds nor reads them, so the keys and value
     * types come from whoever sets the list.
     */
    private List<Map<String, Object>> receiveDimensionRatioMap;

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

    public ShareTypeEnum getShareTypeEnum() {
        return shareTypeEnum;
    }

    public void setShareTypeEnum(ShareTypeEnum shareTypeEnum) {
        this.shareTypeEnum = shareTypeEnum;
    }

    public DynamicObject getShareFactor() {
        return shareFactor;
    }

    public void setShareFactor(DynamicObject shareFactor) {
        this.shareFactor = shareFactor;
    }

    public DynamicObject getMeasure() {
        return measure;
    }

    public void setMeasure(DynamicObject measure) {
        this.measure = measure;
    }

    public List<ThreeTuple<DynamicObject, String, String>> getSendDimensionInfos() {
        return sendDimensionInfos;
    }

    public void setSendDimensionInfos(List<ThreeTuple<DynamicObject, String, String>> sendDimensionInfos) {
        this.sendDimensionInfos = sendDimensionInfos;
    }

    public List<ThreeTuple<DynamicObject, String, String>> getReceiveDimensionInfos() {
        return receiveDimensionInfos;
    }

    public void setReceiveDimensionInfos(List<ThreeTuple<DynamicObject, String, String>> receiveDimensionInfos) {
        this.receiveDimensionInfos = receiveDimensionInfos;
    }

    public List<Map<String, Object>> getReceiveDimensionRatioMap() {
        return receiveDimensionRatioMap;
    }

    public void setReceiveDimensionRatioMap(List<Map<String, Object>> receiveDimensionRatioMap) {
        this.receiveDimensionRatioMap = receiveDimensionRatioMap;
    }
}

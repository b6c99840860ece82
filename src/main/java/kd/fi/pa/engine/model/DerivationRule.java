/*
 * Loads a derivation rule record and its analysis model from the business data cache by id, and
 * copies the header values and the entry collections into a new DerivationRule. Loading ends by
 * working out entrySeqField from the multi-line target mapping entries. genEntrySeqFromTargetField
 * reads derivationMode, mappingMapType and mtTargetEntryEntity, so those must be set before it
 * runs. It throws PABusinessException when the target fields come from more than one entry of the
 * mapping table. Loading fails the same way in that case.
 */
package kd.fi.pa.engine.model;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.common.enums.DerivationTypeEnum;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.enginealgox.utils.FieldUtil;

/**
 * 派生规则
 *
 */
public class DerivationRule extends AbstractRule {

    private static final long serialVersionUID = -7234412850024294462L;


    /**
     * ID
     */
    private Long id;
    /**
     * 编码
     */
    private String number;
    /**
     * 名称
     */
    private String name;
    /**
     * 分析模型
     */
    private DynamicObject analysisModel;
    /**
     * 取值方式
     */
    private String derivationMode;
    /**
     * 映射表
     */
    private String mappingMap;
    /**
     * 映射表类型（对应表类型）
     */
    private String mappingMapType;

    /**
     * 映射表（目标表）分录seq字段，只允许来自一个分录
     */
    private String entrySeqField;

    /**
     * 多行明细表  来源维度映射分录
     */
    private DynamicObjectCollection mtSourceEntryEntity;
    /**
     * 多行明细表  目标维度映射分录
     */
    private DynamicObjectCollection mtTargetEntryEntity;

    /**
     * 明细关联关系
     */
    private DynamicObject mappingRelationShip;

    /**
     * 来源维度映射分录
     */
    private DynamicObjectCollection sourceEntryEntity;
    /**
     * 目标维度映射分录
     */
    private DynamicObjectCollection targetEntryEntity;
    /**
     * 自定义取数分录
     */
    private DynamicObjectCollection customEntryEntity;

    /**
     * 发送数据
     */
    private DynamicObjectCollection sendEntryEntity;


    /**
     * Builds and returns a fresh rule and leaves this instance untouched, so callers must use the
     * returned object.
     */
    @Override
    public DerivationRule createModel(Long id) {
        DerivationRule rule = new DerivationRule();
        DynamicObject derivationRuleDy = BusinessDataServiceHelper.loadSingleFromCache(id, "pa_derivationrule");
        // 分析模型
        long analysisModelId = derivationRuleDy.getLong("analysismodel_id");
        // The analysis model is loaded as a second cached object by the id read from the rule, so
        // the rule holds the whole model and not just its id.
        DynamicObject analysisModelDy = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
        rule.setId(id);
        rule.setNumber(derivationRuleDy.getString("number"));
        rule.setName(derivationRuleDy.getString("name"));
        rule.setAnalysisModel(analysisModelDy);
        // 取值方式
        rule.setDerivationMode(derivationRuleDy.getString("derivationmode"));
        // 发送数据
        rule.setSendEntryEntity(derivationRuleDy.getDynamicObjectCollection("sendentryentity"));
        // 映射表
        rule.setMappingMap(derivationRuleDy.getString("mappingmap"));
        rule.setMappingMapType(derivationRuleDy.getString("mappingmaptype"));
        // 明细关联关系
        rule.setMappingRelationShip(derivationRuleDy.getDynamicObject("mappingrelationship"));

        // 来源维度映射分录
        rule.setSourceEntryEntity(derivationRuleDy.getDynamicObjectCollection("source_entryentity"));
        // 目标维度映射分录
        rule.setTargetEntryEntity(derivationRuleDy.getDynamicObjectCollection("target_entryentity"));

        // 多行明细 来源维度映射分录
        rule.setMtSourceEntryEntity(derivationRuleDy.getDynamicObjectCollection("mt_source_entryentity"));

        // 多行明细 目标维度映射分录
        rule.setMtTargetEntryEntity(derivationRuleDy.getDynamicObjectCollection("mt_target_entryentity"));

        // 自定义取数分录
        rule.setCustomEntryEntity(derivationRuleDy.getDynamicObjectCollection("custom_entryentity"));

        // Must stay last, because it reads the derivation mode, mapping table type and multi-line
        // target entries set above; any exception it throws ends createModel with no rule
        // returned.
        rule.genEntrySeqFromTargetField();
        return rule;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DynamicObject getAnalysisModel() {
        return analysisModel;
    }

    public void setAnalysisModel(DynamicObject analysisModel) {
        this.analysisModel = analysisModel;
    }

    public String getDerivationMode() {
        return derivationMode;
    }

    public void setDerivationMode(String derivationMode) {
        this.derivationMode = derivationMode;
    }

    public DynamicObjectCollection getSendEntryEntity() {
        return sendEntryEntity;
    }

    public void setSendEntryEntity(DynamicObjectCollection sendEntryEntity) {
        this.sendEntryEntity = sendEntryEntity;
    }

    public String getMappingMap() {
        return mappingMap;
    }

    public void setMappingMap(String mappingMap) {
        this.mappingMap = mappingMap;
    }

    public String getMappingMapType() {
        return mappingMapType;
    }

    public void setMappingMapType(String mappingMapType) {
        this.mappingMapType = mappingMapType;
    }

    public DynamicObject getMappingRelationShip() {
        return mappingRelationShip;
    }

    public void setMappingRelationShip(DynamicObject mappingRelationShip) {
        this.mappingRelationShip = mappingRelationShip;
    }

    public DynamicObjectCollection getMtSourceEntryEntity() {
        return mtSourceEntryEntity;
    }

    public void setMtSourceEntryEntity(DynamicObjectCollection mtSourceEntryEntity) {
        this.mtSourceEntryEntity = mtSourceEntryEntity;
    }

    public DynamicObjectCollection getMtTargetEntryEntity() {
        return mtTargetEntryEntity;
    }

    public void setMtTargetEntryEntity(DynamicObjectCollection mtTargetEntryEntity) {
        this.mtTargetEntryEntity = mtTargetEntryEntity;
    }

    public DynamicObjectCollection getSourceEntryEntity() {
        return sourceEntryEntity;
    }

    public void setSourceEntryEntity(DynamicObjectCollection sourceEntryEntity) {
        this.sourceEntryEntity = sourceEntryEntity;
    }

    public DynamicObjectCollection getTargetEntryEntity() {
        return targetEntryEntity;
    }

    public void setTargetEntryEntity(DynamicObjectCollection targetEntryEntity) {
        this.targetEntryEntity = targetEntryEntity;
    }

    public DynamicObjectCollection getCustomEntryEntity() {
        return customEntryEntity;
    }

    public void setCustomEntryEntity(DynamicObjectCollection customEntryEntity) {
        this.customEntryEntity = customEntryEntity;
    }

    public String getEntrySeqField() {
        return entrySeqField;
    }

    public void setEntrySeqField(String entrySeqField) {
        this.entrySeqField = entrySeqField;
    }


    /**
     * 获取分录seq字段
     */
    public void genEntrySeqFromTargetField() {
        // The linked set drops repeats, so several target fields in the same entry add only one
        // seq field and the size check below counts distinct entries.
        Set<String> fieldSet = new LinkedHashSet<>(3);
        // With no multi-line target entries there is nothing to scan, and entrySeqField stays as
        // it was (null on a fresh rule).
        if (mtTargetEntryEntity == null) {
            return;
        }

        // Only the mapping-table derivation mode reads from entry rows of a mapping table; every
        // other mode returns without setting a seq field.
        if (!DerivationTypeEnum.DERIVATION_MAPPING_TABLE.getType().equals(this.getDerivationMode())) {
            return;
        }

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(this.getMappingMapType());
        Map<String, EntityType> entryMap = mainEntityType.getAllEntities();
        // getAllEntities includes the main entity under the mapping table type's own key; removing
        // it leaves only entry keys, so header fields never yield a seq field.
        entryMap.remove(this.getMappingMapType());
        // The trailing dot makes the prefix match a whole entry name: "entry.qty" starts with
        // "entry." but "entryx.qty" does not.
        List<String> entryKeySet = entryMap.keySet().stream().map(entryKey -> entryKey + '.').collect(Collectors.toList());
        if (!entryKeySet.isEmpty()) {
            for (DynamicObject dy : mtTargetEntryEntity) {
                // A target field number is expected in the form entry key, dot, field.
                String mTargetField = dy.getString("mt_m_targetfield_number");

                for (String entryKey : entryKeySet) {
                    if (mTargetField.startsWith(entryKey)) {
                        // For the target field "entry.qty", seq is "entry.seq", which is then
                        // passed through FieldUtil.otherFormatAlias before it is stored.
                        String seq = entryKey + "seq";
                        String seqFieldFormat = FieldUtil.otherFormatAlias(seq);
                        fieldSet.add(seqFieldFormat);
                    }
                }
            }
        }

        // Two or more distinct seq fields mean the target fields span different entries, which
        // this rule rejects with a localized business error.
        if (fieldSet.size() > 1) {
            throw new PABusinessException(PABusinessErrorCodeBox.BUSINESS, ResManager.loadKDString("赋值到目标维度-基础资料字段,不支持多分录字段，请修改", "DerivationRule_0", "fi-pa-business"));
        }

        // When every target field is a header field, no seq field applies and entrySeqField is
        // left unchanged.
        if (fieldSet.isEmpty()) {
            return;
        }

        // The set now holds exactly one element, the seq field of the single entry used.
        this.entrySeqField = fieldSet.iterator().next();


    }
}

/*
 * Turns one DerivationRule into lookup maps for the rule's derivation mode. The constructor calls
 * initConfig for a non-null rule, and initConfig picks one of three builders. A mapping
 * relationship fills the source, target and target-default maps. A mapping table fills those maps
 * plus an ordered target-to-M-layer map. A custom rule fills the dimension map, the entry count
 * and a per-row entry map of script, field names, dimensions and default value. Each builder fills
 * local maps and assigns them to the fields only at its end, so any field the chosen mode does not
 * touch stays null, or 0 for the count.
 */
package kd.fi.pa.enginealgox.model.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.common.enums.DerivationTypeEnum;
import kd.fi.pa.common.util.ScriptBuilder;
import kd.fi.pa.engine.model.DerivationRule;
import kd.fi.pa.enginealgox.utils.FieldUtil;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.utils.AnalysisModelUtil;
import kd.fi.pa.utils.PAUtil;

/**
 * 派生规则配置
 */
public class DerivationRuleConfigDTO extends AbstractConfigDTO {

    private static final long serialVersionUID = 7476251981370749246L;

    /**
     * When this is null, initConfig is never run and every map getter returns null.
     */
    private final DerivationRule derivationRule;

    /**
     * 方案类型
     */
    private String derivationMode = null;

    /**
     * 来源字段编码Map，如：cu_xx.id -> cu_xx_id
     */
    private Map<String, String> sourceFieldMap = null;

    /**
     * 目标字段编码Map，如：cu_xx.id -> cu_xx_id
     */
    private Map<String, String> targetFieldMap = null;

    /**
     * 目标字段-值（来源默认文本）Map，如：cu_xx_id -> 默认值
     */
    private Map<String, Object> targetFieldDVMap = null;

    /**
     * 目标字段-M层目标字段表Map，如：cu_xx.id -> cu_xx
     */
    private LinkedHashMap<String, String> targetFieldToMTargetFieldMap = null;

    /**
     * 自定义数量
     */
    private int customEntryCount = 0;

    /**
     * 自定义所需维度相关信息
     */
    private Map<String, Set<String>> customDimMap = null;

    /**
     * 自定义方案单分录中信息，key=行号，value=信息
     */
    private Map<String, Map<String, Object>> customEntryMap = null;

    public DerivationRuleConfigDTO(DerivationRule derivationRule) {
        this.derivationRule = derivationRule;
        if (derivationRule != null) {
            initConfig();
        }
    }

    /**
     * Declared final, so the constructor's call cannot dispatch to a subclass override before that
     * subclass's fields are set.
     */
    @Override
    public final void initConfig() {
        initRuleBasic();
    }

    /**
     * 规则基本信息
     */
    private void initRuleBasic() {
        // 初始化
        this.derivationMode = derivationRule.getDerivationMode();
        DerivationTypeEnum derivationTypeEnum = DerivationTypeEnum.getDerivationTypeEnum(derivationMode);
        // Any mode other than the three cases falls to default, which leaves every derived field
        // at its initial value.
        switch (derivationTypeEnum) {
            case DERIVATION_MAPPING_RELATIONSHIP:
                // 维度映射：1-1
                processMappingShip();
                break;
            case DERIVATION_MAPPING_TABLE:
                // 映射表：多对多
                processMappingTable();
                break;
            case DERIVATION_CUSTOM:
                // 条件映射：单据单独处理
                processCustom();
                break;
            default:
                break;
        }
    }

    /**
     * 维度映射
     */
    private void processMappingShip() {
        // Uses only the plain source and target entries; the mt_ entries and the custom entries
        // are read by the other two builders.
        DynamicObjectCollection sourceEntryEntity = derivationRule.getSourceEntryEntity();
        DynamicObjectCollection targetEntryEntity = derivationRule.getTargetEntryEntity();
        // 初始化
        Map<String, String> newSourceFieldMap = new HashMap<>(8);
        Map<String, String> newTargetFieldMap = new HashMap<>(8);
        Map<String, Object> newTargetFieldDVMap = new HashMap<>(8);

        // 循环处理来源字段
        for (DynamicObject dy : sourceEntryEntity) {
            // Every source row needs its sourcefield reference set, since its number is read
            // without a null check. Two rows with the same number collapse into one map key.
            DynamicObject sourceDy = dy.getDynamicObject("sourcefield");
            // 自定义字段编码
            String sourceNumber = sourceDy.getString("number");
            String sourceNumberFormat = FieldUtil.sourceFormat(sourceNumber);
            newSourceFieldMap.put(sourceNumber, sourceNumberFormat);
        }

        // 循环处理目标字段
        for (DynamicObject dy : targetEntryEntity) {
            DynamicObject targetDy = dy.getDynamicObject("targetfield");
            // default_text_e holds the default as text and default_text holds it as an id; the
            // dimension type below decides which one is used.
            String defaultText = dy.getString("default_text_e");
            String defaultTextId = dy.getString("default_text");

            String targetNumber = targetDy.getString("number");
            String dimensionType = targetDy.getString("dimensiontype");
            String entityNumber = targetDy.getString("dimensionsource_id");

            String targetNumberFormat = FieldUtil.targetFormat(targetNumber);
            // targetFieldMap is keyed by the raw target number, while targetFieldDVMap below is
            // keyed by the formatted name.
            newTargetFieldMap.put(targetNumber, targetNumberFormat);
            // 处理默认值
            DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimensionType);
            // For dimensions other than OTHER and DENUMS, the id column is the default, typed by
            // the dimension's data type. For example, an id "123" on a LongType dimension is
            // stored as 123L, and on any other type it is stored as the string "123". A
            // non-numeric id on a LongType dimension makes Long.valueOf throw and aborts init. For
            // OTHER and DENUMS, the text column is stored unchanged.
            if (DimensionTypeEnum.OTHER != dimensionTypeEnum && DimensionTypeEnum.DENUMS != dimensionTypeEnum) {
                // An empty id adds no entry, so a lookup for that target returns null rather than
                // a default.
                if (StringUtils.isNotEmpty(defaultTextId)) {
                    DataType dimDataType = ModelUtil.getDimDataType(dimensionType, entityNumber);
                    if (dimDataType == DataType.LongType) {
                        newTargetFieldDVMap.put(targetNumberFormat, Long.valueOf(defaultTextId));
                    } else {
                        newTargetFieldDVMap.put(targetNumberFormat, defaultTextId);
                    }
                }
            } else if (StringUtils.isNotEmpty(defaultText)) {
                newTargetFieldDVMap.put(targetNumberFormat, defaultText);
            }
        }
        // 替换
        sourceFieldMap = newSourceFieldMap;
        targetFieldMap = newTargetFieldMap;
        targetFieldDVMap = newTargetFieldDVMap;
    }

    /**
     * 映射表
     */
    private void processMappingTable() {
        DynamicObjectCollection mtSourceEntryEntity = derivationRule.getMtSourceEntryEntity();
        DynamicObjectCollection mtTargetEntryEntity = derivationRule.getMtTargetEntryEntity();
        // 初始化
        Map<String, String> newSourceFieldMap = new HashMap<>(8);
        Map<String, String> newTargetFieldMap = new HashMap<>(8);
        Map<String, Object> newTargetFieldDVMap = new HashMap<>(8);
        LinkedHashMap<String, String> newTargetFieldToMTargetFieldMap = new LinkedHashMap<>(8);

        // 循环处理来源字段
        for (DynamicObject dy : mtSourceEntryEntity) {
            DynamicObject sourceDy = dy.getDynamicObject("mt_source");
            String mtSourceFieldNumber = dy.getString("mt_sourcefield_number");
            String mtMSourceFieldNumber = dy.getString("mt_m_sourcefield_number");
            // The model-side field is formatted with modelFormat and the M-layer field with
            // otherFormat; only the M-layer form becomes a map value.
            String mtSourceFieldNumberFormat = FieldUtil.modelFormat(mtSourceFieldNumber);
            String number = sourceDy.getString("number");
            String dimensionType = sourceDy.getString("dimensiontype");
            String mtMSourceFieldNumberFormat = FieldUtil.otherFormat(mtMSourceFieldNumber);
            DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimensionType);
            // For non-OTHER dimensions the key joins the dimension number and the formatted model
            // field with an underscore, so number D with formatted field F gives "D_F". OTHER
            // dimensions are keyed by their number alone. Every value is the formatted M-layer
            // source field.
            if (DimensionTypeEnum.OTHER != dimensionTypeEnum) {
                String sourceField = number + "_" + mtSourceFieldNumberFormat;
                newSourceFieldMap.put(sourceField, mtMSourceFieldNumberFormat);
            } else {
                newSourceFieldMap.put(number, mtMSourceFieldNumberFormat);
            }
        }

        // 循环处理目标字段
        for (DynamicObject dy : mtTargetEntryEntity) {
            DynamicObject targetDy = dy.getDynamicObject("mt_target");
            String mtTargetFieldNumber = dy.getString("mt_targetfield_number");
            String mtMTargetFieldNumber = dy.getString("mt_m_targetfield_number");
            String mtMDefaultText = dy.getString("mt_m_default_text_e");
            String mtMDefaultTextId = dy.getString("mt_m_default_text");

            String number = targetDy.getString("number");
            String dimensionType = targetDy.getString("dimensiontype");
            String entityNumber = targetDy.getString("dimensionsource_id");

            String mtMTargetFieldNumberFormat = FieldUtil.otherFormat(mtMTargetFieldNumber);
            // The key is the target number and the raw mt target field joined by a dot, mapped to
            // the unformatted M-layer field. The LinkedHashMap keeps the order of the entry rows.
            String newTargetField = number + '.' + mtTargetFieldNumber;
            newTargetFieldToMTargetFieldMap.put(newTargetField, mtMTargetFieldNumber);
            // targetFieldMap is keyed by the number only, so when two rows share a target
            // dimension the later row wins here. Both rows stay in the linked map above if their
            // mt field numbers differ.
            newTargetFieldMap.put(number, mtMTargetFieldNumberFormat);
            // 处理默认值
            DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimensionType);
            // Follows the same id-versus-text default rule as the dimension-mapping case, keyed by
            // the formatted M-layer target field.
            if (DimensionTypeEnum.OTHER != dimensionTypeEnum && DimensionTypeEnum.DENUMS != dimensionTypeEnum) {
                if (StringUtils.isNotEmpty(mtMDefaultTextId)) {
                    DataType dimDataType = ModelUtil.getDimDataType(dimensionType, entityNumber);
                    if (dimDataType == DataType.LongType) {
                        newTargetFieldDVMap.put(mtMTargetFieldNumberFormat, Long.valueOf(mtMDefaultTextId));
                    } else {
                        newTargetFieldDVMap.put(mtMTargetFieldNumberFormat, mtMDefaultTextId);
                    }
                }
            } else if (StringUtils.isNotEmpty(mtMDefaultText)) {
                newTargetFieldDVMap.put(mtMTargetFieldNumberFormat, mtMDefaultText);
            }
        }
        // 替换
        sourceFieldMap = newSourceFieldMap;
        targetFieldMap = newTargetFieldMap;
        targetFieldDVMap = newTargetFieldDVMap;
        targetFieldToMTargetFieldMap = newTargetFieldToMTargetFieldMap;
    }

    /**
     * 单据
     */
    private void processCustom() {
        // The analysis model supplies both its id, used for the dimension fields, and its
        // tablenumber, used for the entity whose metadata parses the row conditions.
        DynamicObject analysisModelDy = derivationRule.getAnalysisModel();
        // 自定义维度信息
        Map<String, Set<String>> newCustomDimMap = createCustomDimMap(analysisModelDy.getLong("id"));
        //  自定义方案分录信息
        DynamicObjectCollection customEntryEntity = derivationRule.getCustomEntryEntity();
        // The count is the full row count, including rows later skipped in createCustomEntryMap,
        // so it can exceed the size of customEntryMap.
        int customEntryEntityRowCount = customEntryEntity.getRowCount();
        // 模型对应实体信息
        String entityNumber = AnalysisModelUtil.buildEntityNumber(analysisModelDy.getString("tablenumber"));
        // 自定义方案分录中信息
        Map<String, Map<String, Object>> newCustomEntryMap = createCustomEntryMap(customEntryEntity, entityNumber, newCustomDimMap);
        // The three custom fields are assigned only after both maps are built.
        customDimMap = newCustomDimMap;
        customEntryCount = customEntryEntityRowCount;
        customEntryMap = newCustomEntryMap;
    }

    /**
     * 自定义所需维度相关信息
     */
    private Map<String, Set<String>> createCustomDimMap(Long analysisModelId) {
        Set<String> dimFieldSet = PAAnalysisModelHelper.getDimFieldSet(analysisModelId);
        // The pk fields are merged into the same set, so the loop below handles plain and pk
        // dimension fields alike.
        Set<String> dimPkFieldSet = PAAnalysisModelHelper.getDimPkFieldSet(dimFieldSet);
        dimFieldSet.addAll(dimPkFieldSet);

        Map<String, Set<String>> newCustomDimMap = new HashMap<>(8);
        for (String dimField : dimFieldSet) {
            // The split uses only the first dot, so "a.b.c" groups field "b.c" under dimension
            // "a". Fields with no dot are put with an empty set.
            if (dimField.contains(".")) {
                String[] split = dimField.split("\\.", 2);
                String dimNumber = split[0];
                String dimFieldNumber = split[1];
                if (newCustomDimMap.containsKey(dimNumber)) {
                    Set<String> curDimFieldSet = newCustomDimMap.get(dimNumber);
                    curDimFieldSet.add(dimFieldNumber);
                } else {
                    Set<String> newDimFieldSet = new HashSet<>();
                    newDimFieldSet.add(dimFieldNumber);
                    newCustomDimMap.put(dimNumber, newDimFieldSet);
                }
            } else {
                newCustomDimMap.put(dimField, new HashSet<>());
            }
        }

        return newCustomDimMap;
    }

    /**
     * 自定义方案分录中信息
     */
    private Map<String, Map<String, Object>> createCustomEntryMap(DynamicObjectCollection
                                                                          customEntryEntity, String entityNumber, Map<String, Set<String>> newCustomDimMap) {
        // Keyed by the row's seq as a string. Rows with an empty condition, a null parsed
        // condition or no target dimension are left out, and a repeated seq replaces the earlier
        // row.
        Map<String, Map<String, Object>> newCustomEntryMap = new HashMap<>(8);

        // The entity metadata is looked up once and shared by every row's ScriptBuilder.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        for (DynamicObject customEntryDy : customEntryEntity) {
            int seq = customEntryDy.getInt("seq");
            Map<String, Object> dataMap = new HashMap<>();
            String conditionJson = customEntryDy.getString("filterconditionjson_tag");
            // 条件为空的直接跳过
            if (StringUtils.isEmpty(conditionJson)) {
                continue;
            }
            FilterCondition filterCondition = SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);
            // 理论上不应为空
            if (filterCondition == null) {
                continue;
            }

            // Only the script value is kept; the description that buildScript also returns is
            // dropped.
            ScriptBuilder scriptBuilder = new ScriptBuilder(mainEntityType, filterCondition);
            ScriptBuilder.ValueAndDesc valueAndDesc = scriptBuilder.buildScript();
            String scriptStr = valueAndDesc.getValue();
            dataMap.put("scriptStr", scriptStr);

            List<SimpleFilterRow> filterRowList = filterCondition.getFilterRow();
            // 预设大小
            Set<String> fieldNameSet = new HashSet<>(filterRowList.size());
            for (SimpleFilterRow filterRow : filterRowList) {
                String fieldName = filterRow.getFieldName();
                fieldNameSet.add(fieldName);
                // 处理不同类型的条件
                String compareType = filterRow.getCompareType();
                // For compare types "-1" and "-2", the first filter value is cast to String and
                // added as a field name, so fields named as values also land in the set. A row
                // with no values still keeps its own field name.
                if (StringUtils.equals("-1", compareType)
                        || StringUtils.equals("-2", compareType)) {
                    List<FilterValue> valueList = filterRow.getValue();
                    if (valueList == null || valueList.isEmpty()) {
                        continue;
                    }
                    FilterValue filterValue = valueList.get(0);
                    fieldNameSet.add((String) filterValue.getValue());
                }
            }
            dataMap.put("fieldNameSet", fieldNameSet);

            // 源维度
            DynamicObject sourceDimDy = customEntryDy.getDynamicObject("sourcedim");
            if (sourceDimDy != null) {
                String sourceDimNumber = sourceDimDy.getString("number");
                dataMap.put("sourceDimNumber", sourceDimNumber);
            }
            // 目标维度
            DynamicObject targetDimDy = customEntryDy.getDynamicObject("targetdim");
            // A row without a target dimension is dropped at this point, even though dataMap is
            // already partly filled.
            if (targetDimDy == null) {
                continue;
            }
            String targetDimNumber = targetDimDy.getString("number");
            dataMap.put("targetDimNumber", targetDimNumber);

            String dimensionType = targetDimDy.getString("dimensiontype");
            String defaultTextValue = customEntryDy.getString("defaulttextvalue");
            DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimensionType);
            // The stored defaultValue can be a Map of fields for DATABASE and ASSISTANTDATA, a
            // Long or String otherwise, or null when the default record is not found. Dimension
            // types other than the four listed get no defaultValue key.
            switch (dimensionTypeEnum) {
                case DATABASE:
                case ASSISTANTDATA:
                    DynamicObject dimensionSourceDy = targetDimDy.getDynamicObject("dimensionsource");
                    // Without a dimensionsource reference, the default record is looked up in
                    // bos_assistantdata_detail.
                    String dimensionSource = dimensionSourceDy != null ? dimensionSourceDy.getString("number")
                            : "bos_assistantdata_detail";
                    DataType dimDataType = ModelUtil.getDimDataType(dimensionType, dimensionSource);
                    if (StringUtils.isNotEmpty(defaultTextValue)) {
                        // This set is null when the target dimension is not in the model's
                        // dimension map; expandDefaultValue then selects only id.
                        Set<String> fieldSet = newCustomDimMap.get(targetDimNumber);
                        if (dimDataType == DataType.LongType) {
                            // When safeToLong yields null, the primary key used becomes 0L.
                            Long longDefaultTextValue = PAUtil.safeToLong(defaultTextValue);
                            longDefaultTextValue = (longDefaultTextValue != null) ? longDefaultTextValue : 0L;
                            Map<String, Object> defaultValueMap = expandDefaultValue(longDefaultTextValue, dimensionSource, fieldSet);
                            dataMap.put("defaultValue", defaultValueMap);
                        } else {
                            Map<String, Object> defaultValueMap = expandDefaultValue(defaultTextValue, dimensionSource, fieldSet);
                            dataMap.put("defaultValue", defaultValueMap);
                        }
                    } else {
                        // With no default text, the placeholder is 0L for LongType dimensions and
                        // a single space for all others.
                        if (dimDataType == DataType.LongType) {
                            dataMap.put("defaultValue", 0L);
                        } else {
                            dataMap.put("defaultValue", " ");
                        }
                    }
                    break;
                case OTHER:
                case DENUMS:
                    if (StringUtils.isNotEmpty(defaultTextValue)) {
                        dataMap.put("defaultValue", defaultTextValue);
                    } else {
                        dataMap.put("defaultValue", " ");
                    }
                    break;
                default:
                    break;
            }
            newCustomEntryMap.put(String.valueOf(seq), dataMap);
        }
        return newCustomEntryMap;
    }

    /**
     * 扩展默认值 返回默认值维度字段对应结果
     */
    private Map<String, Object> expandDefaultValue(Object pkId, String entityNumber, Set<String> fieldSet) {
        // Loads one record by primary key and returns the requested fields of that record. Null or
        // empty fieldSet selects only "id".
        if (fieldSet == null || fieldSet.isEmpty()) {
            // 如果没有指定要查询的字段，默认只查询id
            fieldSet = Collections.singleton("id");
        }
        // A set of {"id", "name"} gives "id,name" in the set's iteration order.
        String selectFields = String.join(",", fieldSet);
        DynamicObject defaultDy = BusinessDataServiceHelper.loadSingleFromCache(pkId, entityNumber, selectFields);
        if (defaultDy == null) {
            // A missing record yields null, which the caller stores as the row's defaultValue.
            return null;
        }

        // Sized to the number of fields, since each one gets exactly one entry.
        Map<String, Object> defaultMap = new HashMap<>(fieldSet.size());
        for (String field : fieldSet) {
            Object defaultValue = defaultDy.get(field);
            // Multilingual values are reduced to their locale string, so callers get plain values.
            if (defaultValue instanceof OrmLocaleValue) {
                defaultMap.put(field, ((OrmLocaleValue) defaultValue).getLocaleValue());
            } else {
                defaultMap.put(field, defaultValue);
            }
        }
        return defaultMap;
    }

    public DerivationRule getDerivationRule() {
        return derivationRule;
    }

    public String getDerivationMode() {
        return derivationMode;
    }

    /**
     * The getters return the fields themselves, not copies, and return null for maps the rule's
     * mode did not fill.
     */
    public Map<String, String> getSourceFieldMap() {
        return sourceFieldMap;
    }

    public Map<String, String> getTargetFieldMap() {
        return targetFieldMap;
    }

    public Map<String, Object> getTargetFieldDVMap() {
        return targetFieldDVMap;
    }

    public LinkedHashMap<String, String> getTargetFieldToMTargetFieldMap() {
        return targetFieldToMTargetFieldMap;
    }

    /**
     * Stays 0 unless the rule is a custom rule.
     */
    public int getCustomEntryCount() {
        return customEntryCount;
    }

    public Map<String, Map<String, Object>> getCustomEntryMap() {
        return customEntryMap;
    }

    public Map<String, Set<String>> getCustomDimMap() {
        return customDimMap;
    }

    @Override
    public String toString() {
        return "DerivationRuleConfigDTO{" +
                "derivationRule=" + derivationRule +
                ", derivationMode='" + derivationMode + '\'' +
                ", targetFieldToMTargetFieldMap=" + targetFieldToMTargetFieldMap +
                ", sourceFieldMap=" + sourceFieldMap +
                ", targetFieldMap=" + targetFieldMap +
                ", targetFieldDVMap=" + targetFieldDVMap +
                '}';
    }
}

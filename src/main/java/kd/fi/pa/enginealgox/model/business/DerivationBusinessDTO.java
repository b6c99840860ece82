/*
 * Builds the measure lists and row layouts a derivation run needs from a ConfigDTOManager's model,
 * log and derivation-rule configs, and supplies database outputs for the model detail and model
 * tables. initBusiness fills the fields in a fixed order. It builds the ordinary measures first,
 * then their calculated measures, then the detail layout, then the layout for derivation source
 * values, and last the update layout, which reads both measure structures. The source-value layout
 * depends on the derivation mode: either a mapping relationship loaded by id, or a mapping table
 * described by the rule's source and target entries. The output getters use a grouped writer when
 * sharding fields exist and a plain writer otherwise.
 */
package kd.fi.pa.enginealgox.model.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.algox.XDbGroupOutput;
import kd.fi.pa.algox.XDbOutput;
import kd.fi.pa.common.enums.DerivationTypeEnum;
import kd.fi.pa.engine.model.DerivationRule;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.DerivationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.utils.FieldUtil;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enginealgox.utils.SqlUtil;
import kd.fi.pa.enums.MeasureTypeEnum;

public class DerivationBusinessDTO extends AbstractBusinessDTO {

    /**
     * 数据集成分析模型
     */
    private AnalysisModelConfigDTO modelConfigDTO = null;
    /**
     * 运行日志
     */
    private LogConfigDTO logConfigDTO = null;
    /**
     * 衍生规则
     */
    private DerivationRuleConfigDTO derivationRuleConfigDTO = null;

    /**
     * 普通计量字段集合
     */
    private List<String> ordinaryMeasureNumberList = null;

    /**
     * 普通计量以及关联计算字段集合
     */
    private Map<String, Set<String>> ordCalMeaMappingMap = null;

    /**
     * 分摊模型明细
     */
    private RowMeta modelDetailRowMeta = null;

    /**
     * 衍生源值表
     */
    private RowMeta otherRowMeta = null;

    /**
     * 更新分摊模型
     */
    private RowMeta updateModelRowMeta = null;

    public DerivationBusinessDTO(ConfigDTOManager configDTOManager) {
        super(configDTOManager);
        // With a null manager nothing is initialised, so every field stays null and the output
        // getters cannot be used on that instance.
        if (configDTOManager != null) {
            this.initBusiness();
        }
    }

    @Override
    public final void initBusiness() {
        ConfigDTOManager configDTOManager = this.getConfigDTOManager();
        this.modelConfigDTO = (AnalysisModelConfigDTO) configDTOManager.getConfig(ConfigDTOEnum.MODEL);
        this.logConfigDTO = (LogConfigDTO) configDTOManager.getConfig(ConfigDTOEnum.LOG);
        this.derivationRuleConfigDTO = (DerivationRuleConfigDTO) configDTOManager.getConfig(ConfigDTOEnum.DERIVATION);
        // Ordinary measures are built first because both the measure map and the update layout
        // read this list.
        this.ordinaryMeasureNumberList = this.initOrdinaryMeasureNumberList();
        this.ordCalMeaMappingMap = this.initOrdCalMeaMappingMap();
        this.modelDetailRowMeta = this.initModelDetailRowMeta();
        this.otherRowMeta = this.initOtherRowMeta();
        this.updateModelRowMeta = this.initUpdateModelRowMeta();
    }

    /**
     * 初始化普通计量字段
     *
     * @return
     */
    private List<String> initOrdinaryMeasureNumberList() {
        // Walks the model's measure_entry rows and keeps the number of each measure whose
        // measuretype string equals the ORDINARY code written as text. The result keeps entry
        // order.
        DynamicObject analysisModel = this.modelConfigDTO.getAnalysisModel();
        DynamicObjectCollection measureEntry = analysisModel.getDynamicObjectCollection("measure_entry");
        List<String> resultList = new ArrayList<>(measureEntry.size());
        for (DynamicObject entry : measureEntry) {
            DynamicObject measure = entry.getDynamicObject("measure");
            String measureType = measure.getString("measuretype");
            if (String.valueOf(MeasureTypeEnum.ORDINARY.getCode()).equals(measureType)) {
                resultList.add(measure.getString("number"));
            }
        }
        return resultList;
    }

    /**
     * 初始化原始计量字段与计算字段映射
     *
     * @return
     */
    private Map<String, Set<String>> initOrdCalMeaMappingMap() {
        // Inverts calculated-to-ordinary into ordinary-to-set-of-calculated, keeping only this
        // model's ordinary measures. For example, {c1->m1, c2->x} with ordinary measures {m1}
        // gives {m1:[c1]}. A null mapping gives an empty map.
        Set<String> ordinaryMeasureNumberSet = new HashSet<>(this.ordinaryMeasureNumberList);
        Map<String, String> calMeaMappingMap = this.modelConfigDTO.getCalMeaMappingMap();
        Map<String, Set<String>> ordCalMeaMappingMap = new HashMap<>(8);
        if (calMeaMappingMap != null) {
            for (Map.Entry<String, String> entry : calMeaMappingMap.entrySet()) {
                String calMeasureNumber = entry.getKey();
                String ordMeasureNumber = entry.getValue();
                if (ordinaryMeasureNumberSet.contains(ordMeasureNumber)) {
                    Set<String> calMeasureSet = ordCalMeaMappingMap.computeIfAbsent(ordMeasureNumber, k -> new HashSet<>(8));
                    calMeasureSet.add(calMeasureNumber);
                }
            }
        }
        return ordCalMeaMappingMap;
    }

    /**
     * 初始化分摊模型明细结构信息
     *
     * @return
     */
    private RowMeta initModelDetailRowMeta() {
        DynamicObject analysisModel = this.modelConfigDTO.getAnalysisModel();
        return ModelUtil.getModelDetailRowMeta(analysisModel);
    }

    /**
     * 初始衍生源值表
     *
     * @return
     */
    private RowMeta initOtherRowMeta() {
        // The rule's mode string picks the layout. Modes other than the two cases below leave this
        // layout null.
        String derivationMode = this.derivationRuleConfigDTO.getDerivationMode();
        DerivationRule derivationRule = this.derivationRuleConfigDTO.getDerivationRule();
        DerivationTypeEnum derivationTypeEnum = DerivationTypeEnum.getDerivationTypeEnum(derivationMode);
        switch (derivationTypeEnum) {
            case DERIVATION_MAPPING_RELATIONSHIP: {
                // The relationship is loaded through the cache by its id, with its source and
                // target dimension collections. Each dimension becomes one field named by
                // FieldUtil.sourceFormat or targetFormat of its number. ModelUtil.getDimDataType
                // types the field from the dimension type and its source entity.
                Long relationShipId = derivationRule.getMappingRelationShip().getLong("id");
                QFilter idFilter = new QFilter("id", "=", relationShipId);
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("pa_mappingrelationship",
                        "id,number,sourcedim,targetdim", new QFilter[]{idFilter});
                DynamicObjectCollection sourceCollection = dynamicObject.getDynamicObjectCollection("sourcedim");
                DynamicObjectCollection targetCollection = dynamicObject.getDynamicObjectCollection("targetdim");
                // Fields are keyed by name, so a name produced twice keeps the type put last.
                // Field order in the RowMeta follows HashMap iteration, not entry order.
                Map<String, DataType> mappingShipFieldMap = new HashMap<>(sourceCollection.size() + targetCollection.size());
                sourceCollection.forEach(dy -> {
                    DynamicObject sourceDy = dy.getDynamicObject("fbasedataid");
                    String number = sourceDy.getString("number");
                    String type = sourceDy.getString("dimensiontype");
                    String entityNumber = sourceDy.getString("dimensionsource_id");
                    String fieldName = FieldUtil.sourceFormat(number);
                    DataType fieldType = ModelUtil.getDimDataType(type, entityNumber);
                    mappingShipFieldMap.put(fieldName, fieldType);
                });
                targetCollection.forEach(dy -> {
                    DynamicObject targetDy = dy.getDynamicObject("fbasedataid");
                    String number = targetDy.getString("number");
                    String type = targetDy.getString("dimensiontype");
                    String entityNumber = targetDy.getString("dimensionsource_id");
                    String fieldName = FieldUtil.targetFormat(number);
                    DataType fieldType = ModelUtil.getDimDataType(type, entityNumber);
                    mappingShipFieldMap.put(fieldName, fieldType);
                });
                Field[] mappingShipFields = mappingShipFieldMap.entrySet().stream().map(v -> new Field(v.getKey(), v.getValue())).toArray(Field[]::new);
                return new RowMeta(mappingShipFields);
            }
            case DERIVATION_MAPPING_TABLE: {
                // Column types come from the mapping entity's own field definitions, looked up by
                // field number through ModelUtil.getDataType.
                String mappingEntityNumber = derivationRule.getMappingMapType();
                DynamicObjectCollection mtSourceEntryEntity = derivationRule.getMtSourceEntryEntity();
                DynamicObjectCollection mtTargetEntryEntity = derivationRule.getMtTargetEntryEntity();
                Map<String, DataType> tableFieldMap = new HashMap<>(mtSourceEntryEntity.size() + mtTargetEntryEntity.size());
                mtSourceEntryEntity.forEach(dy -> {
                    String number = dy.getString("mt_m_sourcefield_number");
                    String fieldName = FieldUtil.otherFormat(number);
                    DataType dataType = ModelUtil.getDataType(mappingEntityNumber, number);
                    tableFieldMap.put(fieldName, dataType);
                });
                mtTargetEntryEntity.forEach(dy -> {
                    // Each target entry adds two fields: the mapped column itself, and a value
                    // field named by otherValueFormat and typed by the entry's target dimension.
                    String number = dy.getString("mt_m_targetfield_number");
                    String fieldName = FieldUtil.otherFormat(number);
                    DataType dataType = ModelUtil.getDataType(mappingEntityNumber, number);
                    tableFieldMap.put(fieldName, dataType);

                    DynamicObject targetDy = dy.getDynamicObject("mt_target");
                    String type = targetDy.getString("dimensiontype");
                    String entityNumber = targetDy.getString("dimensionsource_id");
                    DataType valueDataType = ModelUtil.getDimDataType(type, entityNumber);
                    String fieldValueName = FieldUtil.otherValueFormat(number);
                    tableFieldMap.put(fieldValueName, valueDataType);
                });
                // The sequence field is added as an integer column, and only its text after the
                // first space is kept. For example, "t fseq" gives "fseq". With no space, indexOf
                // returns -1, so the whole string is kept.
                String seqField = derivationRule.getEntrySeqField();
                if (StringUtils.isNotEmpty(seqField)) {
                    String field = seqField.substring(seqField.indexOf(' ') + 1);
                    tableFieldMap.put(field, DataType.IntegerType);
                }
                Field[] tableFields = tableFieldMap.entrySet().stream().map(v -> new Field(v.getKey(), v.getValue())).toArray(Field[]::new);
                return new RowMeta(tableFields);
            }
        }
        return null;
    }


    /**
     * 初始化更新模型结构信息
     *
     * @return
     */
    private RowMeta initUpdateModelRowMeta() {
        DynamicObject analysisModel = this.modelConfigDTO.getAnalysisModel();
        // The capacity is only a sizing hint. The list holds the ordinary measures, then each
        // one's calculated measures, then id, then the summary sharding fields, with no
        // deduplication. ModelUtil builds the layout from these names.
        List<String> fieldList = new ArrayList<>(this.modelConfigDTO.getModelMeasureNumberList().size());
        fieldList.addAll(this.ordinaryMeasureNumberList);
        for (String ordMeasureNumber : this.ordinaryMeasureNumberList) {
            Set<String> calMeasureSet = this.ordCalMeaMappingMap.get(ordMeasureNumber);
            if (calMeasureSet != null) {
                fieldList.addAll(calMeasureSet);
            }
        }
        fieldList.add("id");
        fieldList.addAll(this.modelConfigDTO.getSummaryModelShardingFields());
        return ModelUtil.getModelRowMeta(analysisModel, fieldList);
    }

    /**
     * 获取模型分摊明细数据库输出
     *
     * @return
     */
    public Output getModelDetailDbOutput() {
        // The insert SQL targets the model detail table using the detail layout. Without detail
        // sharding fields a plain XDbOutput is used. Otherwise XDbGroupOutput gets the sharding
        // fields and an empty second array.
        String insertDerivationModelSQL = SqlUtil.getInsertSQL(this.modelDetailRowMeta, this.modelConfigDTO.getModelDetailTableNumber());
        Set<String> shardingFieldSet = this.modelConfigDTO.getDetailModelShardingFields();
        if (shardingFieldSet.isEmpty()) {
            return new XDbOutput("fias", insertDerivationModelSQL, this.modelDetailRowMeta);
        }
        String[] shardingFields = shardingFieldSet.toArray(new String[0]);
        return new XDbGroupOutput("fias", insertDerivationModelSQL, this.modelDetailRowMeta, shardingFields, new String[0]);
    }

    /**
     * 获取修改分摊模型的数据库输出
     *
     * @return
     */
    public Output getUpdateModelDbOutput() {
        Set<String> shardingFieldSet = this.modelConfigDTO.getSummaryModelShardingFields();
        // The summary sharding fields are passed as the fields to exclude when building the update
        // SQL. When any exist, the grouped output receives them in both array arguments along with
        // true and the model table number.
        String modelUpdateSQL = SqlUtil.getUpdateSQLExcludeFields(this.updateModelRowMeta, this.modelConfigDTO.getModelTableNumber(), shardingFieldSet);
        if (!shardingFieldSet.isEmpty()) {
            String[] shardingFields = shardingFieldSet.toArray(new String[0]);
            return new XDbGroupOutput("fias", modelUpdateSQL, this.updateModelRowMeta, shardingFields, shardingFields, true, this.modelConfigDTO.getModelTableNumber());
        }
        return new XDbOutput("fias", modelUpdateSQL, this.updateModelRowMeta);
    }

    public AnalysisModelConfigDTO getModelConfigDTO() {
        return modelConfigDTO;
    }

    public LogConfigDTO getLogConfigDTO() {
        return logConfigDTO;
    }

    public DerivationRuleConfigDTO getDerivationRuleConfigDTO() {
        return derivationRuleConfigDTO;
    }

    public List<String> getOrdinaryMeasureNumberList() {
        return ordinaryMeasureNumberList;
    }

    public Map<String, Set<String>> getOrdCalMeaMappingMap() {
        return ordCalMeaMappingMap;
    }

    public RowMeta getModelDetailRowMeta() {
        return modelDetailRowMeta;
    }

    public RowMeta getOtherRowMeta() {
        return otherRowMeta;
    }

    public RowMeta getUpdateModelRowMeta() {
        return updateModelRowMeta;
    }

}

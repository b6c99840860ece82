/*
 * Builds the field lists and row layouts an allocation run needs from the model, log and
 * allocation-rule configs held by a ConfigDTOManager, and turns them into database outputs. When a
 * manager is given, the constructor runs initBusiness. That loads the three configs, builds the
 * ordinary-to-calculated measure map, and then builds the detail and update row layouts. The order
 * matters because the update layout reads the measure map. Both output getters return a grouped
 * writer when sharding fields exist and a plain writer otherwise, each passing "fias" as the first
 * argument.
 */
package kd.fi.pa.enginealgox.model.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.pa.algox.XDbGroupOutput;
import kd.fi.pa.algox.XDbOutput;
import kd.fi.pa.enginealgox.model.config.AllocationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enginealgox.utils.SqlUtil;

public class AllocationBusinessDTO extends AbstractBusinessDTO {

    /**
     * 数据集成分析模型
     */
    private AnalysisModelConfigDTO modelConfigDTO = null;
    /**
     * 运行日志
     */
    private LogConfigDTO logConfigDTO = null;
    /**
     * 分摊规则
     */
    private AllocationRuleConfigDTO allocationRuleConfigDTO = null;

    /**
     * 分摊模型明细
     */
    private RowMeta modelDetailRowMeta = null;

    /**
     * 原始计量字段与计算字段映射
     */
    private Map<String, Set<String>> ordCalMeaMappingMap;

    /**
     * 计算字段集合
     */
    private List<String> allocationCalcMeasureList;

    /**
     * 更新分摊模型
     */
    private RowMeta updateModelRowMeta = null;


    public AllocationBusinessDTO(ConfigDTOManager configDTOManager) {
        super(configDTOManager);
        // With a null manager nothing is loaded, so every config, map, list and layout stays null
        // and the output getters cannot be used on that instance.
        if (configDTOManager != null) {
            this.initBusiness();
        }
    }

    @Override
    public final void initBusiness() {
        ConfigDTOManager configDTOManager = this.getConfigDTOManager();
        this.modelConfigDTO = (AnalysisModelConfigDTO) configDTOManager.getConfig(ConfigDTOEnum.MODEL);
        this.logConfigDTO = (LogConfigDTO) configDTOManager.getConfig(ConfigDTOEnum.LOG);
        this.allocationRuleConfigDTO = (AllocationRuleConfigDTO) configDTOManager.getConfig(ConfigDTOEnum.ALLOCATION);
        // The rule's measure list is copied into a set for fast lookups while the model's
        // calculated-measure map is scanned. The measure map must exist before the update layout
        // is built below.
        this.ordCalMeaMappingMap = this.initOrdCalMeaMappingMap(new HashSet<>(this.allocationRuleConfigDTO.getAllocationMeasureNumberList()), this.modelConfigDTO.getCalMeaMappingMap());
        this.modelDetailRowMeta = this.initModelDetailRowMeta();
        this.updateModelRowMeta = this.initUpdateModelRowMeta();
    }

    /**
     * 初始化原始计量字段与计算字段映射
     *
     * @param allocationMeasureNumberSet
     * @param calMeaMappingMap
     * @return
     */
    private Map<String, Set<String>> initOrdCalMeaMappingMap(Set<String> allocationMeasureNumberSet, Map<String, String> calMeaMappingMap) {
        // Inverts the model's calculated-to-ordinary map and keeps only ordinary measures that the
        // allocation rule names. For example, {c1->m1, c2->m1, c3->m2} with rule measures {m1}
        // gives {m1:[c1,c2]} and records c1 and c2 as calculated measures. A null map gives an
        // empty map and an empty list.
        Set<String> allocationCalcMeaSet = new HashSet<>(16);
        Map<String, Set<String>> ordCalMeaMappingMap = new HashMap<>(8);
        if (calMeaMappingMap != null) {
            for (Map.Entry<String, String> entry : calMeaMappingMap.entrySet()) {
                String calMeasureNumber = entry.getKey();
                String ordMeasureNumber = entry.getValue();
                if (allocationMeasureNumberSet.contains(ordMeasureNumber)) {
                    Set<String> calMeasureSet = ordCalMeaMappingMap.computeIfAbsent(ordMeasureNumber, k -> new HashSet<>(8));
                    calMeasureSet.add(calMeasureNumber);
                    allocationCalcMeaSet.add(calMeasureNumber);
                }
            }
        }
        // The calculated-measure list is set here as a side effect, not in initBusiness. Its order
        // follows HashSet iteration.
        this.allocationCalcMeasureList = new ArrayList<>(allocationCalcMeaSet);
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
     * 初始化更新分摊模型结构信息
     *
     * @return
     */
    private RowMeta initUpdateModelRowMeta() {
        DynamicObject analysisModel = this.modelConfigDTO.getAnalysisModel();
        // The capacity is only a sizing hint. The list holds the rule measures, then each one's
        // calculated measures, then id, then the summary sharding fields, and ModelUtil builds the
        // layout from these names. Names are not deduplicated.
        List<String> fieldList = new ArrayList<>(this.modelConfigDTO.getModelMeasureNumberList().size());
        fieldList.addAll(this.allocationRuleConfigDTO.getAllocationMeasureNumberList());
        for (String ordMeasureNumber : this.allocationRuleConfigDTO.getAllocationMeasureNumberList()) {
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
        // The insert SQL targets the model detail table and is built from the detail layout.
        // Without detail sharding fields a plain XDbOutput writes rows. Otherwise XDbGroupOutput
        // gets the sharding fields and an empty second array.
        String insertAllocationModelSQL = SqlUtil.getInsertSQL(this.modelDetailRowMeta, this.modelConfigDTO.getModelDetailTableNumber());
        Set<String> shardingFieldSet = this.modelConfigDTO.getDetailModelShardingFields();
        if (shardingFieldSet.isEmpty()) {
            return new XDbOutput("fias", insertAllocationModelSQL, this.modelDetailRowMeta);
        }
        String[] shardingFields = shardingFieldSet.toArray(new String[0]);
        return new XDbGroupOutput("fias", insertAllocationModelSQL, this.modelDetailRowMeta, shardingFields, new String[0]);
    }

    /**
     * 获取修改分摊模型的数据库输出
     *
     * @return
     */
    public Output getUpdateModelDbOutput() {
        Set<String> shardingFieldSet = this.modelConfigDTO.getSummaryModelShardingFields();
        // The summary sharding fields are passed as the fields to exclude when building the update
        // SQL, while the layout still carries them. When the set is non-empty, the grouped output
        // receives them in both array arguments along with true and the model table number.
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

    public AllocationRuleConfigDTO getAllocationRuleConfigDTO() {
        return allocationRuleConfigDTO;
    }

    public Map<String, Set<String>> getOrdCalMeaMappingMap() {
        return ordCalMeaMappingMap;
    }

    public List<String> getAllocationCalcMeasureList() {
        return allocationCalcMeasureList;
    }

    public RowMeta getModelDetailRowMeta() {
        return modelDetailRowMeta;
    }

    public RowMeta getUpdateModelRowMeta() {
        return updateModelRowMeta;
    }


}

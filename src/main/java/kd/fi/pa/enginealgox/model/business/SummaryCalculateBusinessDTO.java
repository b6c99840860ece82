/*
 * Prepares the row layouts and database outputs for a summary calculation run. These cover four
 * writes: inserting new summary rows, updating the measures of changed summary rows, rewriting
 * dimhash/id pairs, and updating the status fields of detail rows. The constructor reads the model
 * and log configs from the ConfigDTOManager, builds each RowMeta once, then finds the period
 * dimension and, for a bd_period source, the previous period. The output getters build their SQL
 * from those stored RowMetas on every call, so initialization must have run first. Tables with
 * sharding fields get a grouped output keyed by those fields.
 */
package kd.fi.pa.enginealgox.model.business;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.pa.algox.XDbGroupOutput;
import kd.fi.pa.algox.XDbOutput;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enginealgox.utils.SqlUtil;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.model.BdPeriod;
import kd.fi.pa.utils.AnalysisModelHashUtil;

public class SummaryCalculateBusinessDTO extends AbstractBusinessDTO {
    
    /**
     * 引擎SDK模型配置DTO
     */
    private AnalysisModelConfigDTO modelConfigDTO = null;
    /**
     * 日志配置DTO
     */
    private LogConfigDTO logConfigDTO = null;
    
    // 新增汇总数据
    /**
     * 批量插入汇总模型数据行元数据，@see initInsertModelRowMeta
     */
    private RowMeta insertModelRowMeta = null;
    
    // 变更汇总数据
    /**
     * 批量更新汇总模型数据（度量）行元数据，@see initUpdateModelRowMeta
     */
    private RowMeta updateModelRowMeta = null;
    
    /**
     * 批量更新dimhash维度和id的行元数据，@see initUpdateDimHashRowMeta
     */
    private RowMeta updateDimHashRowMeta = null;
    
    // 未变更汇总数据
    /**
     * 批量更新汇总模型明细数据行元数据（状态字段），@see initUpdateModelDetailRowMeta
     */
    private RowMeta updateModelDetailRowMeta = null;
    
    /**
     * 汇总时段类型id
     */
    private Long periodTypeId = null;
    
    /**
     * 汇总时段类型number
     */
    private String periodSourceNumber = null;
    
    /**
     * Previous period of the logged period. It is set only when the period dimension's source is
     * bd_period and the log period is neither null nor zero; otherwise it stays null.
     */
    private DynamicObject previousPeriod;
    
    /**
     * True only when both the detail entity and the summary entity report a dimhash column through
     * AnalysisModelHashUtil.
     */
    private boolean modelContainsDimHash = false;
    
    /**
     * 构造函数
     */
    public SummaryCalculateBusinessDTO(ConfigDTOManager configDTOManager) {
        // Stores the manager in the parent class first, because initBusiness reads it back through
        // getConfigDTOManager.
        super(configDTOManager);
        // With a null manager, initialization is skipped and every field keeps its default (null
        // or false). initBusiness is final, so this constructor call cannot reach a subclass
        // override.
        if (configDTOManager != null) {
            initBusiness();
        }
    }
    
    /**
     * 业务DTO主初始化方法，利用ConfigDTOManager初始化业务相关信息
     */
    @Override
    public final void initBusiness() {
        ConfigDTOManager configDTOManager = getConfigDTOManager();
        // The two config DTOs must be read first: every RowMeta builder below reads
        // modelConfigDTO, and initModelPeriod also reads logConfigDTO.
        this.modelConfigDTO = (AnalysisModelConfigDTO)configDTOManager.getConfig(ConfigDTOEnum.MODEL);
        this.logConfigDTO = (LogConfigDTO)configDTOManager.getConfig(ConfigDTOEnum.LOG);
        this.insertModelRowMeta = initInsertModelRowMeta();
        this.updateModelRowMeta = initUpdateModelRowMeta();
        this.updateDimHashRowMeta = initUpdateDimHashRowMeta();
        this.updateModelDetailRowMeta = initUpdateModelDetailRowMeta();
        initModelPeriod();
        // Both the detail and summary entities must carry dimhash; either one missing makes this
        // false.
        this.modelContainsDimHash =
            AnalysisModelHashUtil.isModelContainsDimHash(modelConfigDTO.getModelDetailEntityNumber())
                && AnalysisModelHashUtil.isModelContainsDimHash(modelConfigDTO.getModelEntityNumber());
    }
    
    /**
     * 初始化批量插入汇总模型数据行元数据
     */
    private RowMeta initInsertModelRowMeta() {
        DynamicObject analysisModel = modelConfigDTO.getAnalysisModel();
        return ModelUtil.getModelRowMeta(analysisModel);
    }
    
    /**
     * 初始化批量更新汇总模型数据（度量）行元数据
     */
    private RowMeta initUpdateModelRowMeta() {
        DynamicObject analysisModel = modelConfigDTO.getAnalysisModel();
        // Columns are the measures, then id, then the summary sharding fields. For example,
        // measures [amt, qty] and sharding {org} give [amt, qty, id, org].
        List<String> fieldList = new ArrayList<>(modelConfigDTO.getModelMeasureNumberList().size());
        fieldList.addAll(modelConfigDTO.getModelMeasureNumberList());
        fieldList.add("id");
        fieldList.addAll(modelConfigDTO.getSummaryModelShardingFields());
        return ModelUtil.getModelRowMeta(analysisModel, fieldList);
    }
    
    /***
     * 初始化批量更新dimhash维度和id的行元数据
     */
    private RowMeta initUpdateDimHashRowMeta() {
        // Fixed two-column layout, dimhash as string and id as long, shared by the summary and
        // detail tables.
        return new RowMeta(new String[] {"dimhash", "id"}, new DataType[] {DataType.StringType, DataType.LongType});
    }
    
    /**
     * 写入更新RowMeta
     * 
     * @return RowMeta
     */
    private RowMeta initUpdateModelDetailRowMeta() {
        DynamicObject analysisModel = modelConfigDTO.getAnalysisModel();
        // Columns are operationstatus, summaryid, id, then the detail sharding fields. The layout
        // comes from getModelDetailRowMeta, not getModelRowMeta, because these are detail-table
        // columns.
        List<String> baseFields = new ArrayList<>(2);
        baseFields.add("operationstatus");
        baseFields.add("summaryid");
        List<String> fieldList = new ArrayList<>(baseFields.size());
        fieldList.addAll(baseFields);
        fieldList.add("id");
        fieldList.addAll(modelConfigDTO.getDetailModelShardingFields());
        return ModelUtil.getModelDetailRowMeta(analysisModel, fieldList);
    }
    
    private void initModelPeriod() {
        DynamicObject analysisModel = modelConfigDTO.getAnalysisModel();
        DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
        // Takes the first dimension entry whose necessity is PERIOD. If none matches, periodTypeId
        // and periodSourceNumber stay null.
        for (DynamicObject entry : dimensionEntry) {
            // 必须维度集合
            String necessity = entry.getString("necessity_dim");
            // 时段
            if (DimensionNecessityEnum.PERIOD.getCode().equals(necessity)) {
                DynamicObject dimension = entry.getDynamicObject("dimension");
                // The period dimension's group_id is kept as the period type id.
                periodTypeId = dimension.getLong("group_id");
                periodSourceNumber = dimension.getString("dimensionsource.number");
                break;
            }
        }
        Long periodId = logConfigDTO.getPeriod();
        // 执行汇总的时段类型为期间类型
        if ("bd_period".equals(periodSourceNumber) && periodId != null && periodId != 0) {
            BdPeriod bdPeriod = new BdPeriod(periodId);
            // The distinct period aggregation attributes of the calculated measures are passed to
            // queryPreviousPeriod; repeated attributes collapse in the set.
            Set<String> periodAggSet =
                new HashSet<>(this.getModelConfigDTO().getCalAttrMappingMap().values());
            previousPeriod = bdPeriod.queryPreviousPeriod(periodAggSet);
        }
    }
    
    /**
     * 获取批量插入汇总模型数据Output
     * 
     * @return Output
     */
    public Output getInsertModelDbOutput() {
        // The insert SQL is rebuilt on each call from insertModelRowMeta and the summary table
        // name.
        String insertModelSQL = SqlUtil.getInsertSQL(insertModelRowMeta, modelConfigDTO.getModelTableNumber());
        return new XDbOutput("fias", insertModelSQL, insertModelRowMeta);
    }
    
    /**
     * 获取批量更新汇总模型数据（度量）Output
     * 
     * @return Output
     */
    public Output getUpdateModelDbOutput() {
        Set<String> shardingFieldSet = modelConfigDTO.getSummaryModelShardingFields();
        // Sharding fields stay in the row layout but are passed to the SQL builder as fields to
        // exclude.
        String modelUpdateSQL =
            SqlUtil.getUpdateSQLExcludeFields(updateModelRowMeta, modelConfigDTO.getModelTableNumber(), shardingFieldSet);
        // With sharding fields, XDbGroupOutput gets them in both field-array arguments plus the
        // table name. With none, a plain XDbOutput is used.
        if (!shardingFieldSet.isEmpty()) {
            String[] shardingFields = shardingFieldSet.toArray(new String[] {});
            return new XDbGroupOutput("fias", modelUpdateSQL, updateModelRowMeta, shardingFields, shardingFields, true,
                modelConfigDTO.getModelTableNumber());
        }
        return new XDbOutput("fias", modelUpdateSQL, updateModelRowMeta);
    }
    
    /***
     * 获取更新dimhash数据的sql
     * @return String
     */
    public String getUpdateDimHashSql(boolean isDetail) {
        // isDetail selects the detail table, otherwise the summary table. Both use the same
        // dimhash/id layout.
        return SqlUtil.getUpdateSQL(updateDimHashRowMeta,
            isDetail ? modelConfigDTO.getModelDetailTableNumber() : modelConfigDTO.getModelTableNumber());
    }
    
    /**
     * 批量更新汇总模型明细数据行元数据（状态字段），@see initUpdateModelDetailRowMeta
     * 
     * @return Output
     */
    public Output getUpdateModelDetailDbOutput() {
        // Same choice as getUpdateModelDetailDbOutput's summary counterpart, but uses the detail
        // table and detail sharding fields against updateModelDetailRowMeta.
        Set<String> shardingFieldSet = modelConfigDTO.getDetailModelShardingFields();
        String modelDetailUpdateSQL =
            SqlUtil.getUpdateSQLExcludeFields(updateModelDetailRowMeta, modelConfigDTO.getModelDetailTableNumber(), shardingFieldSet);
        if (!shardingFieldSet.isEmpty()) {
            String[] shardingFields = shardingFieldSet.toArray(new String[] {});
            return new XDbGroupOutput("fias", modelDetailUpdateSQL, updateModelDetailRowMeta, shardingFields,
                shardingFields, true, modelConfigDTO.getModelDetailTableNumber());
        }
        return new XDbOutput("fias", modelDetailUpdateSQL, updateModelDetailRowMeta);
    }
    
    public AnalysisModelConfigDTO getModelConfigDTO() {
        return modelConfigDTO;
    }
    
    public LogConfigDTO getLogConfigDTO() {
        return logConfigDTO;
    }
    
    public RowMeta getInsertModelRowMeta() {
        return insertModelRowMeta;
    }
    
    public RowMeta getUpdateModelRowMeta() {
        return updateModelRowMeta;
    }
    
    public RowMeta getUpdateModelDetailRowMeta() {
        return updateModelDetailRowMeta;
    }

    /**
     * Null when the model has no PERIOD-necessity dimension or initialization was skipped.
     */
    public Long getPeriodTypeId() {
        return periodTypeId;
    }

    public String getPeriodSourceNumber() {
        return periodSourceNumber;
    }

    public DynamicObject getPreviousPeriod() {
        return previousPeriod;
    }

    /**
     * False when initialization was skipped.
     */
    public boolean isModelContainsDimHash() {
        return modelContainsDimHash;
    }
}

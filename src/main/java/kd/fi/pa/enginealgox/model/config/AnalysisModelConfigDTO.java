/*
 * Loads one analysis model from cache and derives what the engine needs from it: entity and table
 * names, dimension and measure lists, measure precision, calculated-measure mappings and sharding
 * fields. initConfig runs four steps in a fixed order. The measure step depends on the period
 * source and account table found by the dimension step, and the sharding step depends on the org,
 * period and account dimension numbers. With a null id nothing is loaded, so the lists and maps
 * stay null, while the two sharding sets stay empty.
 */
package kd.fi.pa.enginealgox.model.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.common.constant.PACommonConstans;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.MeasureTypeEnum;
import kd.fi.pa.helper.AccountHelper;
import kd.fi.pa.model.BdPeriod;
import kd.fi.pa.utils.AnalysisModelHashUtil;
import kd.fi.pa.utils.ShardingUtil;

public class AnalysisModelConfigDTO extends AbstractConfigDTO {
    
    private static final long serialVersionUID = 1830493933685202977L;
    
    /**
     * 分析模型id
     */
    private final Long analysisModelId;
    
    /**
     * 分析模型元数据
     */
    private DynamicObject analysisModel = null;
    
    /**
     * 模型汇总实体编码
     */
    private String modelEntityNumber = null;
    
    /**
     * 模型汇总表编码
     */
    private String modelTableNumber = null;
    
    /**
     * 模型明细实体编码（单据条目）
     */
    private String modelDetailEntityNumber = null;
    
    /**
     * 模型明细表编码（单据条目）
     */
    private String modelDetailTableNumber = null;
    
    /**
     * 模型维度编码
     */
    private List<String> modelDimensionNumberList = null;
    
    /**
     * 模型hash维度编码
     */
    private List<String> modelHashDimensionNumberList = null;
    
    /**
     * 组织维度编码
     */
    private String orgDimNumber;
    
    /**
     * 时段维度编码
     */
    private String periodDimNumber;
    
    /**
     * 汇总时段类型number
     */
    private String periodSourceNumber = null;
    
    /**
     * 核算要素维度编码
     */
    private String accountDimNumber;
    
    /**
     * 科目表ID
     */
    private Long accountTableId;
    
    /**
     * 度量编码
     */
    private List<String> modelMeasureNumberList = null;
    
    /**
     * 度量精度
     */
    private Map<String, Integer> modelMeasureNumberMap = null;
    
    /**
     * 普通度量编码
     */
    private List<String> ordinaryMeasureNumberList = null;
    
    /**
     * 计算度量编码
     */
    private List<String> calculateMeasureNumberList = null;
    
    /**
     * 计算度量与基值度量映射
     */
    private Map<String, String> calMeaMappingMap = null;
    
    /**
     * 计算度量时段属性映射
     */
    private Map<String, String> calAttrMappingMap = null;
    
    /**
     * 科目类型为损益的科目集合
     */
    private Set<Long> accountPltype0Set;
    
    /**
     * 输入并行度
     */
    private int ormInputParallelism = 1;
    
    /**
     * 分录明细表分库分表字段
     */
    private Set<String> detailModelShardingFields = new HashSet<>(1);
    
    /**
     * 分析模型汇总表分库分表字段
     */
    private Set<String> summaryModelShardingFields = new HashSet<>(1);
    
    /**
     * 构造函数
     * 
     * @param analysisModelId 分析模型Id
     */
    public AnalysisModelConfigDTO(Long analysisModelId) {
        // The id is kept even when null, and the getter returns it as given.
        this.analysisModelId = analysisModelId;
        if (analysisModelId != null) {
            initConfig();
        }
    }
    
    /**
     * 配置DTO主初始化方法，加载配置项数据
     */
    @Override
    public final void initConfig() {
        // Order matters: dimensions must be read before measures, which check periodSourceNumber
        // and use accountTableId, and before sharding, which filters on the org/period/account
        // numbers.
        initModelBasic();
        initModelDimension();
        initModelMeasure();
        initModelShardingFields();
    }
    
    /**
     * 加载分析模型实体，获取模型基本信息数据（存表、存分录表元数据）
     */
    private void initModelBasic() {
        // All four names are built from the same tablenumber value, so summary and detail names
        // always share one base.
        analysisModel = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
        modelEntityNumber = PACommonConstans.buildEntityName(analysisModel.getString("tablenumber"));
        modelTableNumber = PACommonConstans.buildTableName(analysisModel.getString("tablenumber"));
        modelDetailEntityNumber = PACommonConstans.buildDetailEntityName(analysisModel.getString("tablenumber"));
        modelDetailTableNumber = PACommonConstans.buildDetailTableName(analysisModel.getString("tablenumber"));
    }
    
    private void initModelDimension() {
        DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
        this.modelDimensionNumberList = new ArrayList<>();
        // Every dimension joins modelDimensionNumberList in entry order. If several entries share
        // a necessity, the last one wins for that dimension number.
        for (DynamicObject entry : dimensionEntry) {
            // 维度元数据
            DynamicObject dim = entry.getDynamicObject("dimension");
            String dimNumber = dim.getString("number");
            // 必须维度集合
            String necessity = entry.getString("necessity_dim");
            // 组织 时段 核算要素
            if (DimensionNecessityEnum.ORG.getCode().equals(necessity)) {
                orgDimNumber = dimNumber;
            } else if (DimensionNecessityEnum.PERIOD.getCode().equals(necessity)) {
                periodDimNumber = dimNumber;
                periodSourceNumber = dim.getString("dimensionsource.number");
            } else if (DimensionNecessityEnum.ACCOUNT.getCode().equals(necessity)) {
                accountDimNumber = dimNumber;
                // group_id is cast to Long and kept as the account table id, used to query the
                // loss accounts.
                accountTableId = (Long)dim.get("group_id");
            }
            modelDimensionNumberList.add(dimNumber);
        }
        // The hash dimension list comes from AnalysisModelHashUtil, separate from the full
        // dimension list above.
        this.modelHashDimensionNumberList = AnalysisModelHashUtil.queryModelHashDimension(analysisModel);
    }
    
    private void initModelMeasure() {
        this.modelMeasureNumberList = new ArrayList<>(8);
        // 普通度量
        this.ordinaryMeasureNumberList = new ArrayList<>(8);
        // 计算度量
        this.calculateMeasureNumberList = new ArrayList<>(8);
        // 度量精度
        this.modelMeasureNumberMap = new HashMap<>(8);
        // 映射
        this.calMeaMappingMap = new HashMap<>(8);
        this.calAttrMappingMap = new HashMap<>(8);
        DynamicObjectCollection measureEntry = analysisModel.getDynamicObjectCollection("measure_entry");
        for (DynamicObject entry : measureEntry) {
            // 度量元数据
            DynamicObject measure = entry.getDynamicObject("measure");
            String measureType = measure.getString("measuretype");
            String measureNumber = measure.getString("number");
            // measuretype is read as text, so the enum code is turned into a string before
            // comparing.
            if (String.valueOf(MeasureTypeEnum.ORDINARY.getCode()).equals(measureType)) {
                this.ordinaryMeasureNumberList.add(measureNumber);
            } else if (String.valueOf(MeasureTypeEnum.CALCULATION.getCode()).equals(measureType)
                && "bd_period".equals(this.periodSourceNumber)) {
                // 计算度量只支持期间类型时段
                String dimAttrNumber = measure.getString("dimensionattrnb");
                // A calculation measure under a period source other than bd_period joins neither
                // typed list. It still enters the full list and the precision map below.
                this.calculateMeasureNumberList.add(measureNumber);
                // Maps the calculated measure to its base measure's number.
                this.calMeaMappingMap.put(measureNumber, measure.getString("measure.number"));
                String periodAggAttr = BdPeriod.parsePeriodAggAttr(dimAttrNumber);
                // An empty parse result keeps the measure out of calAttrMappingMap but leaves it
                // in calculateMeasureNumberList.
                if (StringUtils.isNotEmpty(periodAggAttr)) {
                    this.calAttrMappingMap.put(measureNumber, periodAggAttr);
                    // 查询损益类科目
                    if ("periodnone".equals(periodAggAttr) && accountPltype0Set == null) {
                        // The account query runs at most once, on the first periodnone measure;
                        // the null check stops later measures from querying again.
                        accountPltype0Set = AccountHelper.queryAccountPltype0Set(accountTableId);
                    }
                }
            }
            // Every measure, of any type, gets its precision and a place in the full list, in
            // entry order.
            this.modelMeasureNumberMap.put(measureNumber, measure.getInt("precision"));
            this.modelMeasureNumberList.add(measureNumber);
        }
    }
    
    /**
     * 初始化分录明细表与分析模型汇总表的分库分表字段
     */
    private void initModelShardingFields() {
        // 分录明细表分库分表字段
        detailModelShardingFields = ShardingUtil.getShardingFields(modelDetailEntityNumber);
        // 分析模型汇总表分库分表字段
        summaryModelShardingFields = ShardingUtil.getShardingFields(modelEntityNumber);
        // 分库分表字段只支持组织 时段 核算要素维度
        List<String> supportShardingFields = Arrays.asList(orgDimNumber, periodDimNumber, accountDimNumber);
        // 过滤分录明细表分库分表字段
        detailModelShardingFields.removeIf(field -> !supportShardingFields.contains(field));
        // 过滤分析模型汇总表分库分表字段
        summaryModelShardingFields.removeIf(field -> !supportShardingFields.contains(field));
    }
    
    public Long getAnalysisModelId() {
        return analysisModelId;
    }
    
    public DynamicObject getAnalysisModel() {
        return analysisModel;
    }
    
    public String getModelEntityNumber() {
        return modelEntityNumber;
    }
    
    public String getModelTableNumber() {
        return modelTableNumber;
    }
    
    public String getModelDetailEntityNumber() {
        return modelDetailEntityNumber;
    }
    
    public String getModelDetailTableNumber() {
        return modelDetailTableNumber;
    }
    
    public List<String> getModelDimensionNumberList() {
        return modelDimensionNumberList;
    }
    
    public List<String> getModelHashDimensionNumberList() {
        return modelHashDimensionNumberList;
    }

    public String getOrgDimNumber() {
        return orgDimNumber;
    }
    
    public String getPeriodDimNumber() {
        return periodDimNumber;
    }

    public String getAccountDimNumber() {
        return accountDimNumber;
    }
    
    public List<String> getModelMeasureNumberList() {
        return modelMeasureNumberList;
    }
    
    public Map<String, Integer> getModelMeasureNumberMap() {
        return modelMeasureNumberMap;
    }
    
    public List<String> getOrdinaryMeasureNumberList() {
        return ordinaryMeasureNumberList;
    }
    
    public List<String> getCalculateMeasureNumberList() {
        return calculateMeasureNumberList;
    }
    
    public Map<String, String> getCalMeaMappingMap() {
        return calMeaMappingMap;
    }
    
    public Map<String, String> getCalAttrMappingMap() {
        return calAttrMappingMap;
    }
    
    public Set<Long> getAccountPltype0Set() {
        // Returns an empty set rather than null when no periodnone measure caused the query.
        if (this.accountPltype0Set == null) {
            return Collections.emptySet();
        }
        return this.accountPltype0Set;
    }
    
    /**
     * The field is only set at its declaration, so this always returns 1.
     */
    public int getOrmInputParallelism() {
        return ormInputParallelism;
    }
    
    /**
     * After initialization, holds only the detail sharding fields that equal the org, period or
     * account dimension number.
     */
    public Set<String> getDetailModelShardingFields() {
        return detailModelShardingFields;
    }
    
    /**
     * After initialization, holds only the summary sharding fields that equal the org, period or
     * account dimension number.
     */
    public Set<String> getSummaryModelShardingFields() {
        return summaryModelShardingFields;
    }
    
    @Override
    public String toString() {
        // Measure typing, precision and mapping data are left out of the text.
        return "AnalysisModelConfigDTO{" + "analysisModelId=" + analysisModelId + ", analysisModel=" + analysisModel
            + ", modelEntityNumber='" + modelEntityNumber + '\'' + ", modelTableNumber='" + modelTableNumber + '\''
            + ", modelDetailEntityNumber='" + modelDetailEntityNumber + '\'' + ", modelDetailTableNumber='"
            + modelDetailTableNumber + '\'' + ", modelDimensionNumberList=" + modelDimensionNumberList
            + ", modelMeasureNumberList=" + modelMeasureNumberList + '}';
    }
}

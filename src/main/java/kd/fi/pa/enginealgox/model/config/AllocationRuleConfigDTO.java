/*
 * Turns one allocation rule into lookup data: the numbers of its allocation measures and, when
 * flag adding is on, a settings map for each flag row. The constructor runs initConfig only for a
 * non-null rule. With a null rule, the measure list and flag map stay null and the count stays 0.
 * Measure numbers come from a single pa_measure query by id. Flag rows are read in entry order and
 * keyed by their seq.
 */
package kd.fi.pa.enginealgox.model.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.utils.PAUtil;

/**
 * 分摊规则配置
 */
public class AllocationRuleConfigDTO extends AbstractConfigDTO {
    
    private static final long serialVersionUID = 7155079744621285985L;
    
    /**
     * 分摊规则
     */
    private final AllocationRule allocationRule;
    
    /**
     * 分摊度量编码
     */
    private List<String> allocationMeasureNumberList = null;
    
    /**
     * 分摊标记的条目数
     */
    private int allocationFlagEntryCount = 0;
    
    /**
     * 分摊标记
     */
    private Map<String, Map<String, Object>> allocationFlagMap = null;
    
    /**
     * 构造函数
     * 
     * @param allocationRule 分摊规则
     */
    public AllocationRuleConfigDTO(AllocationRule allocationRule) {
        this.allocationRule = allocationRule;
        if (allocationRule != null) {
            initConfig();
        }
    }
    
    /**
     * 配置DTO主初始化方法，加载配置项数据
     */
    @Override
    public final void initConfig() {
        // initConfig is final, so the constructor's call always runs this body.
        initRuleBasic();
    }
    
    private void initRuleBasic() {
        // The two steps are independent: the measure step fills the measure list and the flag step
        // fills the flag map and count.
        processAllocationMeasure();
        processAllocationFlag();
    }
    
    private void processAllocationMeasure() {
        DynamicObjectCollection measureEntry = allocationRule.getMeasureEntry();
        // Collects the referenced measure ids from each measure entry row for a single IN query
        // that fetches only number.
        List<Long> idList = measureEntry.stream().map(v -> v.getLong("fbasedataid_id")).collect(Collectors.toList());
        DynamicObjectCollection measureDynamicObjects =
            QueryServiceHelper.query("pa_measure", "number", new QFilter("id", "in", idList).toArray());
        allocationMeasureNumberList =
            measureDynamicObjects.stream().map(v -> v.getString("number")).collect(Collectors.toList());
    }
    
    private void processAllocationFlag() {
        // A fresh map is assigned at the end, so with flag adding off the field is an empty map
        // rather than null.
        Map<String, Map<String, Object>> newAllocationFlagMap = new HashMap<>();
        boolean addShareFlag = this.allocationRule.isAddShareFlag();
        if (addShareFlag) {
            DynamicObjectCollection flagEntryDyCol = allocationRule.getFlagEntry();
            // Counts every flag row, including rows skipped below, so the count can exceed the map
            // size.
            this.allocationFlagEntryCount = flagEntryDyCol.size();
            for (DynamicObject flagEntryDy : flagEntryDyCol) {
                int seq = flagEntryDy.getInt("seq");
                Map<String, Object> dataMap = new HashMap<>(8);
                // f_flagtype
                String type = flagEntryDy.getString("f_flagtype");
                // A row with no flag type or no target dimension is dropped entirely. A missing
                // source dimension only leaves out sourcedimnumber.
                if (StringUtils.isEmpty(type)) {
                    continue;
                }
                dataMap.put("flagtype", type);
                // f_targetdim
                DynamicObject targetDimDy = flagEntryDy.getDynamicObject("f_targetdim");
                if (targetDimDy == null) {
                    continue;
                }
                String targetDimNumber = targetDimDy.getString("number");
                dataMap.put("targetdimnumber", targetDimNumber);
                // f_sourcedim
                DynamicObject sourceDimDy = flagEntryDy.getDynamicObject("f_sourcedim");
                if (sourceDimDy != null) {
                    String sourceDimNumber = sourceDimDy.getString("number");
                    dataMap.put("sourcedimnumber", sourceDimNumber);
                }
                // f_value
                String dimensionType = targetDimDy.getString("dimensiontype");
                String value = flagEntryDy.getString("f_value");
                // Only the four handled types write a value. For any other type, dataMap has no
                // value key at all.
                DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimensionType);
                switch (dimensionTypeEnum) {
                    case DATABASE:
                    case ASSISTANTDATA:
                        DynamicObject dimensionSourceDy = targetDimDy.getDynamicObject("dimensionsource");
                        // Without a dimension source, bos_assistantdata_detail is used as the
                        // source entity. An empty source number forces LongType without asking
                        // ModelUtil.
                        String srcEntityNum = dimensionSourceDy != null ? dimensionSourceDy.getString("number")
                            : "bos_assistantdata_detail";
                        DataType dimDataType = null;
                        if (StringUtils.isEmpty(srcEntityNum)) {
                            dimDataType = DataType.LongType;
                        } else {
                            dimDataType = ModelUtil.getDimDataType(dimensionType, srcEntityNum);
                        }
                        if (StringUtils.isNotEmpty(value)) {
                            // Long-typed dimensions store a Long; a null result from safeToLong is
                            // stored as 0L.
                            if (dimDataType == DataType.LongType) {
                                Long longValue = PAUtil.safeToLong(value);
                                longValue = longValue == null ? 0L : longValue;
                                dataMap.put("value", longValue);
                            } else {
                                dataMap.put("value", value);
                            }
                        } else {
                            // Empty text is stored as an explicit null, so the value key is still
                            // present.
                            dataMap.put("value", null);
                        }
                        break;
                    case OTHER:
                    case DENUMS:
                        // OTHER and DENUMS store the raw text without any type conversion.
                        if (StringUtils.isNotEmpty(value)) {
                            dataMap.put("value", value);
                        } else {
                            dataMap.put("value", null);
                        }
                        break;
                    default:
                }
                // Keyed by seq as text, so seq 3 becomes "3". A repeated seq overwrites the
                // earlier row's settings.
                newAllocationFlagMap.put(String.valueOf(seq), dataMap);
            }
        }
        this.allocationFlagMap = newAllocationFlagMap;
    }
    
    public AllocationRule getAllocationRule() {
        return allocationRule;
    }
    
    public List<String> getAllocationMeasureNumberList() {
        return allocationMeasureNumberList;
    }
    
    /**
     * Counts all flag rows, skipped ones included; it is 0 when flag adding is off or the rule was
     * null.
     */
    public int getAllocationFlagEntryCount() {
        return allocationFlagEntryCount;
    }
    
    public Map<String, Map<String, Object>> getAllocationFlagMap() {
        return allocationFlagMap;
    }
    
    @Override
    public String toString() {
        // Flag data is left out of the text.
        return "AllocationRuleConfigDTO{" + "allocationRule=" + allocationRule + ", allocationMeasureNumberList="
            + allocationMeasureNumberList + '}';
    }
}

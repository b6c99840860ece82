/*
 * Reads an analysis model (pa_analysismodel) from cache and derives from its dimension and measure
 * entries the org dimension code, query field lists and the dimension and measure objects. Methods
 * taking a model id load through the cache themselves. getDimPkFieldSet works only on a field set
 * such as the one getDimFieldSet returns.
 */
package kd.fi.pa.helper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;

/**
 * 分析模型帮助类
 */
public class PAAnalysisModelHelper {

    private PAAnalysisModelHelper() {
    }

    public static DynamicObject loadAnalysisModelFromCache(Long analysisModelId) {
        return BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
    }

    /**
     * 模型组织维度编码，没有组织维度时返回null
     */
    public static String getOrgDimNum(DynamicObject analysisModel) {
        // The first entry whose necessity code equals ORG wins; later ORG entries are ignored.
        for (DynamicObject dimEntry : analysisModel.getDynamicObjectCollection("dimension_entry")) {
            if (StringUtils.equals(DimensionNecessityEnum.ORG.getCode(), dimEntry.getString("necessity_dim"))) {
                return dimEntry.getDynamicObject("dimension").getString("number");
            }
        }
        return null;
    }

    /**
     * 模型维度的查询字段（可修改的新集合，按维度分录顺序）：每个维度"dim"，
     * 基础资料、辅助资料、期间维度紧随其后的"dim.number"、"dim.name"
     */
    public static Set<String> getDimFieldSet(Long modelId) {
        DynamicObject analysisModel = loadAnalysisModelFromCache(modelId);
        // LinkedHashSet keeps dimension entry order and drops a field name that appears twice.
        Set<String> dimFieldSet = new LinkedHashSet<>();
        for (DynamicObject entry : analysisModel.getDynamicObjectCollection("dimension_entry")) {
            DynamicObject dimension = entry.getDynamicObject("dimension");
            String dimNumber = dimension.getString("number");
            dimFieldSet.add(dimNumber);
            // Dimension types other than these three contribute only the bare dimension number
            // field.
            DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
            if (dimensionType == DimensionTypeEnum.DATABASE || dimensionType == DimensionTypeEnum.ASSISTANTDATA
                    || dimensionType == DimensionTypeEnum.PERIOD) {
                dimFieldSet.add(dimNumber + ".number");
                dimFieldSet.add(dimNumber + ".name");
            }
        }
        return dimFieldSet;
    }

    /**
     * 维度查询字段中基础资料维度的主键字段"dim.id"
     */
    public static Set<String> getDimPkFieldSet(Set<String> dimFieldSet) {
        Set<String> dimPkFieldSet = new LinkedHashSet<>();
        for (String dimField : dimFieldSet) {
            // Only dotted fields count, and only the part before the first dot is kept. For
            // example, {"org","org.number","org.name"} yields {"org.id"}, because the set drops
            // the repeat.
            int dot = dimField.indexOf('.');
            if (dot > 0) {
                dimPkFieldSet.add(dimField.substring(0, dot) + ".id");
            }
        }
        return dimPkFieldSet;
    }

    /**
     * 模型的维度与度量：键"dimensionmapentry"为维度（pa_dimension），键"measuremapentry"为度量（pa_measure），按分录顺序
     */
    public static Map<String, DynamicObject[]> queryDimensionAndMeasureById(Object modelId) {
        // This is the same cached load as loadAnalysisModelFromCache, but it accepts an id of any
        // type.
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
        Map<String, DynamicObject[]> result = new HashMap<>(2);
        // Both arrays follow entry order, and the map holds exactly these two keys.
        result.put("dimensionmapentry", analysisModel.getDynamicObjectCollection("dimension_entry").stream()
                .map(entry -> entry.getDynamicObject("dimension")).toArray(DynamicObject[]::new));
        result.put("measuremapentry", analysisModel.getDynamicObjectCollection("measure_entry").stream()
                .map(entry -> entry.getDynamicObject("measure")).toArray(DynamicObject[]::new));
        return result;
    }
}

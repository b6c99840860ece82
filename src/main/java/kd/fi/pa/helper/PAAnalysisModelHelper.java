package kd.fi.pa.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 分析模型（pa_analysismodel）的查询
 */
public class PAAnalysisModelHelper {

    private PAAnalysisModelHelper() {
    }

    /**
     * 模型的维度与度量：键"dimensionmapentry"为维度（pa_dimension），键"measuremapentry"为度量（pa_measure），按分录顺序
     */
    public static Map<String, DynamicObject[]> queryDimensionAndMeasureById(Object modelId) {
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
        Map<String, DynamicObject[]> result = new HashMap<>(2);
        result.put("dimensionmapentry", analysisModel.getDynamicObjectCollection("dimension_entry").stream()
                .map(entry -> entry.getDynamicObject("dimension")).toArray(DynamicObject[]::new));
        result.put("measuremapentry", analysisModel.getDynamicObjectCollection("measure_entry").stream()
                .map(entry -> entry.getDynamicObject("measure")).toArray(DynamicObject[]::new));
        return result;
    }
}

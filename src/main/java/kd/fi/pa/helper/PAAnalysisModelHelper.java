package kd.fi.pa.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 分析模型帮助类
 */
public class PAAnalysisModelHelper {

    private PAAnalysisModelHelper() {
    }

    public static DynamicObject loadAnalysisModelFromCache(Long modelId) {
        return BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
    }
}

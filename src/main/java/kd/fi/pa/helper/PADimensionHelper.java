package kd.fi.pa.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 维度帮助类
 */
public class PADimensionHelper {

    private PADimensionHelper() {
    }

    /**
     * 按id加载维度（pa_dimension），不存在的id不在结果中
     */
    public static Map<Object, DynamicObject> loadDimensionFromCache(Object[] dimensionIds) {
        return BusinessDataServiceHelper.loadFromCache(dimensionIds, "pa_dimension");
    }
}

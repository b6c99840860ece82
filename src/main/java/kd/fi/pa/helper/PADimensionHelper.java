/*
 * Loads pa_dimension records from the cache and builds the filter that restricts a dimension's
 * source data to its category.
 */
package kd.fi.pa.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.enums.DimensionTypeEnum;

/**
 * 维度(pa_dimension)
 */
public final class PADimensionHelper {

    private PADimensionHelper() {
    }

    public static DynamicObject loadDimension(long dimensionId) {
        return BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "pa_dimension");
    }

    /**
     * 按id加载维度（pa_dimension），不存在的id不在结果中
     */
    public static Map<Object, DynamicObject> loadDimensionFromCache(Object[] dimensionIds) {
        return BusinessDataServiceHelper.loadFromCache(dimensionIds, "pa_dimension");
    }

    /**
     * 维度来源数据限定到维度的分类(group_id)：辅助资料按分组，基础资料(科目)按科目表；未设分类时不限定
     */
    public static QFilter getDimensionTypeQFilter(DynamicObject dimension) {
        long groupId = dimension.getLong("group_id");
        // A group_id of 0 means no category, so an always-true filter is returned.
        if (groupId == 0L) {
            return QFilter.of("1=1");
        }
        boolean assistant = DimensionTypeEnum.ASSISTANTDATA == DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
        // Only ASSISTANTDATA dimensions filter on "group"; every other type filters on
        // "accounttable".
        return new QFilter(assistant ? "group" : "accounttable", "=", groupId);
    }
}

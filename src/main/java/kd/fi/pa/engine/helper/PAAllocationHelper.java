/*
 * Static helper that turns related-group-dimension entries into the numbers of the base data they
 * reference.
 */
package kd.fi.pa.engine.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 分摊相关工具
 *
 */
public final class PAAllocationHelper
{
    /**
     * The class is final with only static members, so it is never instantiated.
     */
    private PAAllocationHelper()
    {
    }

    /**
     * 相关维度
     * @param relatedGroupDimEntry 相关维度字段
     * @return 维度标识集合
     */
    public static List<String> parseRelatedGroupDimNums(DynamicObjectCollection relatedGroupDimEntry)
    {
        if (relatedGroupDimEntry == null)
        {
            // Null input gives an empty, modifiable list rather than null.
            return new ArrayList<>(0);
        }
        // Order and duplicates are kept here; AllocationRule removes duplicates afterwards with a
        // LinkedHashSet.
        return relatedGroupDimEntry.stream().map(dy -> dy.getDynamicObject("fbasedataid").getString("number"))
                .collect(Collectors.toCollection(ArrayList::new));
    }
}

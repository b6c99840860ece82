/*
 * Returns a new, empty, modifiable set of sharding fields for every entity.
 */
package kd.fi.pa.utils;

import java.util.HashSet;
import java.util.Set;

/**
 * 分库分表字段
 */
public class ShardingUtil {

    private ShardingUtil() {
    }

    /**
     * 实体数据表的分片字段（属性名），返回可修改的集合。
     * 宿主的存储只有一个库，表不分片，所以总是空集合。
     */
    public static Set<String> getShardingFields(String entityNumber) {
        return new HashSet<>(4);
    }
}

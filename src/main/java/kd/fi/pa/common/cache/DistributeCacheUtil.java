/*
 * Static access to the PA partition of the distributed cache, with values kept for a timeout in
 * seconds; each call fetches the partition again from the cache factory, so no handle is kept.
 */
package kd.fi.pa.common.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributedCache;

/**
 * 利润分析模块分区的分布式缓存，值带过期时间，如任务间传递的配置
 */
public class DistributeCacheUtil {

    private DistributeCacheUtil() {
    }

    private static DistributedCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributedCache(IDataCacheModule.PA.name());
    }

    public static void put(String key, byte[] value, int timeoutSeconds) {
        cache().put(key, value, timeoutSeconds);
    }

    /**
     * 取值，不存在、已过期或类型不符时返回null
     */
    public static <T> T get(String key, Class<T> type) {
        Object value = cache().get(key);
        // isInstance is false for null, so a missing key also yields null.
        return type.isInstance(value) ? type.cast(value) : null;
    }

    /**
     * 从现在起再保留seconds秒
     */
    public static void expireAfter(String key, int seconds) {
        cache().expireAfter(key, seconds);
    }
}

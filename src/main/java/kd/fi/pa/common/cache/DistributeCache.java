/*
 * Wraps one module's partition of the platform distributed cache as a string store; each getCache
 * call builds a new wrapper over the partition named by the module.
 */
package kd.fi.pa.common.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributedCache;

/**
 * 按模块分区的分布式文本缓存，值不过期，需主动移除
 */
public class DistributeCache {

    private final DistributedCache cache;

    private DistributeCache(DistributedCache cache) {
        this.cache = cache;
    }

    public static DistributeCache getCache(IDataCacheModule module) {
        return new DistributeCache(CacheFactory.getCommonCacheFactory().getDistributedCache(module.name()));
    }

    public String get(String key) {
        // Any value stored under the key that is not a String fails this cast.
        return (String) cache.get(key);
    }

    public void put(String key, String value) {
        cache.put(key, value);
    }

    public void remove(String key) {
        cache.remove(key);
    }
}

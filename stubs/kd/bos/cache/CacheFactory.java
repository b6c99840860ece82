// Stand-in for the host platform's API (kd.bos): the cache factory. Its temp-file cache keeps files in a
// folder under java.io.tmpdir and hands out their file URLs; its distributed caches are in-JVM maps, one
// per region.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    private final TempFileCache tempFileCache = new TempFileCache();

    private final Map<String, DistributedCache> distributedCaches = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    public DistributedCache getDistributedCache(String region) {
        return distributedCaches.computeIfAbsent(region, r -> new DistributedCache());
    }
}

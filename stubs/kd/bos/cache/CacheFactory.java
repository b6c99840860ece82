// Stand-in for the host platform's API (kd.bos): the cache factory. Its temp-file cache keeps files in a
// folder under java.io.tmpdir and hands out their file URLs.
package kd.bos.cache;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}

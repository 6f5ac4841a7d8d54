// Stand-in of the host platform's API (kd.bos.*), not the host: the cache factory; the stand-in has one
// in-memory distributed cache for the JVM.
package kd.bos.cache;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private static DistributeSessionlessCache cache = new DistributeSessionlessCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return cache;
    }

    /** The runner's: each scenario starts with an empty cache. */
    public static void reset() {
        cache = new DistributeSessionlessCache();
    }
}

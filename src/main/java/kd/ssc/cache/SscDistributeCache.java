/*
 * Stores and reads text by key in the platform's distributed sessionless cache, always under the
 * type ssc, so these keys stay apart from other cache types. Each call looks the cache up again
 * from the common factory, and no state is held here.
 */
package kd.ssc.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 共享任务的分布式缓存（类型 ssc 下按键存取文本）
 */
public class SscDistributeCache {

    private static final String CACHE_TYPE = "ssc";

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
    }

    public static String get(String key) {
        return cache().get(CACHE_TYPE, key);
    }

    public static void put(String key, String value) {
        cache().put(CACHE_TYPE, key, value);
    }

    public static void remove(String key) {
        cache().remove(CACHE_TYPE, key);
    }
}

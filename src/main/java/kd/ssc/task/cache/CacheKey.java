/*
 * Builds page-cache keys by putting a fixed application prefix ahead of the caller's key; for
 * example, "x" becomes "som_x" or "ssc_x".
 */
package kd.ssc.task.cache;

/**
 * 页面缓存key：按应用加前缀，避免不同页面插件的同名key互相覆盖
 */
public final class CacheKey {

    private static final String SOM = "som_";
    private static final String SSC = "ssc_";

    private CacheKey() {
    }

    /** 共享运营管理（som）页面的缓存key */
    public static String getSOMKey(String key) {
        return SOM + key;
    }

    /** 共享中心（ssc）页面的缓存key */
    public static String getSSCKey(String key) {
        return SSC + key;
    }
}

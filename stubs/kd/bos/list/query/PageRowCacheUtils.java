// Stand-in of the host platform's API (kd.bos.*), not the host: the cache of a list page's rows (the stand-in keeps none).
package kd.bos.list.query;

public class PageRowCacheUtils {
    public static void clearPageRowcache(String pageId) {
    }
}

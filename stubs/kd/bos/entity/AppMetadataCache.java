// Stand-in of the host platform's API (kd.bos.*), not the host: apps by number (rows of t_meta_bizapp).
package kd.bos.entity;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        stub.Store.Table t = stub.Store.select("SELECT FID FROM t_meta_bizapp WHERE FNUMBER = ?", appNumber);
        return t.rows.isEmpty() ? null : new AppInfo(String.valueOf(t.rows.get(0)[0]), appNumber);
    }
}

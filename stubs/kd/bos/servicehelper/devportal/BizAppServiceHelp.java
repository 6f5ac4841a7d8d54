// Stand-in of the host platform's API (kd.bos.*), not the host: the id of an app by its number (apps are rows of bos_devportal_bizapp).
package kd.bos.servicehelper.devportal;

public class BizAppServiceHelp {
    public static String getAppIdByAppNumber(String appNumber) {
        stub.Store.Table t = stub.Store.select("SELECT FID FROM t_meta_bizapp WHERE FNUMBER = ?", appNumber);
        return t.rows.isEmpty() ? null : String.valueOf(t.rows.get(0)[0]);
    }

    /** The app a form belongs to (T_META_FORMDESIGN.FBIZAPPID). */
    public static String getAppIdByFormNum(String formNum) {
        stub.Store.Table t = stub.Store.select("SELECT FBIZAPPID FROM T_META_FORMDESIGN WHERE FNUMBER = ?", formNum);
        return t.rows.isEmpty() ? null : (String) t.rows.get(0)[0];
    }
}

// Stand-in of the host platform's API (kd.bos.*), not the host: attachment URLs.
package kd.bos.servicehelper;

import kd.bos.mservice.attachment.DisposableUrlParam;

public class AttachmentServiceHelper {
    /** A one-time download URL of the path, for the entity and permission item. */
    public static String genCustomAttachUrl(DisposableUrlParam p) {
        // The stub only joins the parameters into a URL, and nothing makes it expire after one use
        // as the platform's URL does.
        return p.getPath() + "?entity=" + p.getEntityNum() + "&pkid=" + p.getPkId() + "&permitem=" + p.getPermItemId();
    }

    /** The URL signed for the current session. */
    public static String getEncreptURL(String url) {
        return url + "&kdedcba=" + kd.bos.context.RequestContext.get().getUserId();
    }
    /** The attachments (name, url) of the row pkId of the form in the panel attachKey, in upload order. */
    public static java.util.List<java.util.Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey,
            boolean includeTemp) {
        // The stub ignores includeTemp, unlike the platform's call, which also returns temporary
        // attachments when it is true.
        java.util.List<java.util.Map<String, Object>> list = new java.util.ArrayList<>();
        for (Object[] r : stub.Store.select("SELECT FATTACHMENTNAME, FURL FROM t_bd_attachment WHERE FFORMID = ? AND FINTERID = ?"
                + " AND FATTACHMENTPANEL = ? ORDER BY FID", formId, String.valueOf(pkId), attachKey).rows) {
            java.util.Map<String, Object> a = new java.util.LinkedHashMap<>();
            a.put("name", r[0]);
            a.put("url", r[1]);
            list.add(a);
        }
        return list;
    }

    /** Saves the files (name, url) as attachments of the row pkId of the form, in the panel attachKey. */
    public static void upload(String formId, Object pkId, String attachKey, java.util.List<java.util.Map<String, Object>> attachments) {
        for (java.util.Map<String, Object> a : attachments) {
            stub.Store.execute("INSERT INTO t_bd_attachment (FID, FFORMID, FINTERID, FATTACHMENTPANEL, FATTACHMENTNAME, FURL)"
                    + " VALUES (?, ?, ?, ?, ?, ?)", stub.Store.newId(), formId, String.valueOf(pkId), attachKey, a.get("name"), a.get("url"));
        }
    }
}

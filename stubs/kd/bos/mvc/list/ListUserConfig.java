// Stand-in of the host platform's API (kd.bos.*), not the host: a user's saved settings of a list (page size), kept in the
// store per user and key.
package kd.bos.mvc.list;

import kd.bos.context.RequestContext;

public class ListUserConfig {
    private int pageRows;

    public int getPageRows() {
        return pageRows;
    }

    public void setPageRows(int pageRows) {
        this.pageRows = pageRows;
    }

    public void store(String key) {
        long user = RequestContext.get().getCurrUserId();
        stub.Store.execute("MERGE INTO t_bas_listuserconfig (FUSERID, FKEY, FPAGEROWS) KEY (FUSERID, FKEY) VALUES (?, ?, ?)",
                user, key, pageRows);
    }

    public static ListUserConfig retrieve(String key) {
        stub.Store.Table t = stub.Store.select("SELECT FPAGEROWS FROM t_bas_listuserconfig WHERE FUSERID = ? AND FKEY = ?",
                RequestContext.get().getCurrUserId(), key);
        if (t.rows.isEmpty()) {
            return null;
        }
        ListUserConfig c = new ListUserConfig();
        c.setPageRows(((Number) t.rows.get(0)[0]).intValue());
        return c;
    }
}

// Stand-in of the host platform's API (kd.bos.*), not the host: the current user and organisation,
// set by the runner from the scenario.
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long userId = 1L;
    private long orgId = 1L;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    /**
     * In this stub the language is always zh_CN, whereas the host's request context reports the
     * language of the current request's user.
     */
    public kd.bos.lang.Lang getLang() {
        return kd.bos.lang.Lang.zh_CN;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    /** The session of the current user (one per user in the stand-in). */
    public String getGlobalSessionId() {
        return "session-" + getUserId();
    }
}

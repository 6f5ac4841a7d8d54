// Stand-in of the host platform's API (kd.bos.*), not the host: the session's CSRF token (the stand-in has one session per user).
package kd.bos.session;

public class SessionManager {
    public static String getCSRFTokenValue(String globalSessionId) {
        return "csrf-" + globalSessionId;
    }
}

// Stand-in of the host platform's API (kd.bos.*), not the host: an exception's stack as text.
package kd.bos.util;

public class ExceptionUtils {
    public static String getExceptionStackTraceMessage(Throwable e) {
        java.io.StringWriter w = new java.io.StringWriter();
        e.printStackTrace(new java.io.PrintWriter(w));
        return w.toString();
    }
}

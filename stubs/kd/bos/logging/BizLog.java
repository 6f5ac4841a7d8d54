// Stand-in of the host platform's API (kd.bos.*), not the host: a business log line, written like Log's.
package kd.bos.logging;

public class BizLog {
    private static final Log LOG = LogFactory.getLog(BizLog.class);

    public static void log(String message) {
        LOG.info(message);
    }
}

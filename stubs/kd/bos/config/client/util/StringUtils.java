// Stand-in of the host platform's API (kd.bos.*), not the host: string checks.
package kd.bos.config.client.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}

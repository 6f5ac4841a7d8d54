// Stand-in of the host platform's API (kd.sdk.*), not the host.
package kd.sdk.ssc.util;

public class ObjectUtils {
    public static String getStringValOfObject(Object o) {
        return o == null ? null : o.toString();
    }
}

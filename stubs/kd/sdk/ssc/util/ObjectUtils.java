// Stand-in of the host platform's API (kd.sdk.*), not the host.
package kd.sdk.ssc.util;

public class ObjectUtils {
    public static String getStringValOfObject(Object o) {
        return o == null ? null : o.toString();
    }

    /** Null, a blank text, an empty collection, map or array. */
    public static boolean isEmpty(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof CharSequence) {
            return o.toString().trim().isEmpty();
        }
        if (o instanceof java.util.Collection) {
            return ((java.util.Collection<?>) o).isEmpty();
        }
        if (o instanceof java.util.Map) {
            return ((java.util.Map<?, ?>) o).isEmpty();
        }
        return o.getClass().isArray() && java.lang.reflect.Array.getLength(o) == 0;
    }
}

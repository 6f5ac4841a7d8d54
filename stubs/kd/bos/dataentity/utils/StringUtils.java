// Stand-in of the host platform's API (kd.bos.*), not the host.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isBlank(Object s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object s) {
        return !isBlank(s);
    }

    public static String join(Object[] items) {
        return join(items, "");
    }

    public static String join(Object[] items, String separator) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            b.append(i == 0 ? "" : separator).append(items[i] == null ? "" : items[i]);
        }
        return b.toString();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isNumeric(String s) {
        return s != null && !s.isEmpty() && s.chars().allMatch(Character::isDigit);
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }
    /** The parts of s between any of the separator characters, empty parts dropped; null for null. */
    public static String[] split(String s, String separatorChars) {
        if (s == null) {
            return null;
        }
        java.util.List<String> parts = new java.util.ArrayList<>();
        java.util.StringTokenizer t = new java.util.StringTokenizer(s, separatorChars);
        while (t.hasMoreTokens()) {
            parts.add(t.nextToken());
        }
        return parts.toArray(new String[0]);
    }
}

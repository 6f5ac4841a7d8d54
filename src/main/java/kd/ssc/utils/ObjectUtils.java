/*
 * Converts loosely typed values such as service replies into maps, strings, longs and lists
 * without throwing: wrong types give null or an empty list, and unparsable numbers give 0.
 * getLongList and parseInteger build on parseLong, which builds on getString.
 */
package kd.ssc.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

/**
 * 返回数据等Object值的转换
 */
public class ObjectUtils {

    /** The value as a map with string keys; null when it is not a map. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getObjectMap(Object value) {
        if (!(value instanceof Map)) {
            return null;
        }
        // Keys become text through String.valueOf, so a null key turns into "null", and keys with
        // equal text such as 1 and "1" collapse into one entry holding the value seen last.
        Map<String, Object> map = new HashMap<>(((Map<Object, Object>) value).size());
        ((Map<Object, Object>) value).forEach((k, v) -> map.put(String.valueOf(k), v));
        return map;
    }

    /** The value as a map of strings; null when it is not a map. */
    @SuppressWarnings("unchecked")
    public static Map<String, String> getStringMap(Object value) {
        if (!(value instanceof Map)) {
            return null;
        }
        Map<String, String> map = new HashMap<>(((Map<Object, Object>) value).size());
        ((Map<Object, Object>) value).forEach((k, v) -> map.put(String.valueOf(k), getString(v)));
        return map;
    }

    /** The value's text; null for null. */
    public static String getString(Object value) {
        return value == null ? null : value.toString();
    }

    /** Each element of a collection as a Long; an empty list for anything else. */
    public static List<Long> getLongList(Object value) {
        List<Long> list = new ArrayList<>();
        // Elements that fail to parse are still added, as 0, so the list keeps the source's size
        // and order.
        if (value instanceof Iterable) {
            for (Object v : (Iterable<?>) value) {
                list.add(parseLong(v));
            }
        }
        return list;
    }

    /** The value as a Long; 0 when empty or not a number. */
    public static Long parseLong(Object value) {
        if (value instanceof Number) {
            // Decimals are truncated, not rounded: 3.9 gives 3.
            return ((Number) value).longValue();
        }
        String s = getString(value);
        if (s == null || s.trim().isEmpty()) {
            return 0L;
        }
        try {
            // Text is trimmed first, so " 42 " gives 42; "3.9", letters or a value beyond the long
            // range throw and fall back to 0.
            return Long.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** The value as an Integer; 0 when empty or not a number. */
    public static Integer parseInteger(Object value) {
        // Narrows the long with intValue, so a value outside the int range wraps, e.g. 4294967297
        // gives 1.
        return parseLong(value).intValue();
    }

    /** The value when it is a list selection; null otherwise. */
    public static ListSelectedRowCollection getListSelectedRowCollection(Object value) {
        return value instanceof ListSelectedRowCollection ? (ListSelectedRowCollection) value : null;
    }
}

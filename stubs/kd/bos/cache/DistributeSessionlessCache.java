// Stand-in of the host platform's API (kd.bos.*), not the host: a distributed cache of fields under a
// type key, kept in memory.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final Map<String, Map<String, String>> values = new ConcurrentHashMap<>();

    public String get(String type, String field) {
        Map<String, String> m = values.get(type);
        return m == null ? null : m.get(field);
    }

    public void put(String type, String field, String value) {
        values.computeIfAbsent(type, t -> new ConcurrentHashMap<>()).put(field, value);
    }

    public void remove(String type, String field) {
        Map<String, String> m = values.get(type);
        if (m != null) {
            m.remove(field);
        }
    }
}

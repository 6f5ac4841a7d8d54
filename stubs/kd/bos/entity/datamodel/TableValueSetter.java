// Stand-in of the host platform's API (kd.bos.*), not the host: values for entry rows created in one batch: field -> value of row i.
package kd.bos.entity.datamodel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class TableValueSetter {
    private final TreeMap<Integer, Map<String, Object>> rows = new TreeMap<>();

    /**
     * The fields given are ignored in this stub, unlike the host, which registers them for addRow
     * as addField does.
     */
    public TableValueSetter(String... fields) {
    }

    private final java.util.List<String> fields = new java.util.ArrayList<>();

    public void addField(String field, Object... values) {
        addField(field);
    }

    public void addField(String field) {
        fields.add(field);
    }

    /** A new row with values for the fields added, in their order. */
    public void addRow(Object... values) {
        int row = rows.isEmpty() ? 0 : rows.lastKey() + 1;
        for (int i = 0; i < values.length && i < fields.size(); i++) {
            set(fields.get(i), values[i], row);
        }
    }

    public void set(String field, Object value, int row) {
        rows.computeIfAbsent(row, r -> new LinkedHashMap<>()).put(field, value);
    }

    public TreeMap<Integer, Map<String, Object>> rows() {
        return rows;
    }
}

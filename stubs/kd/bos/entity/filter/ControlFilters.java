// Stand-in of the host platform's API (kd.bos.*), not the host: preset filter values of a control, by field name.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, List<Object>> filters = new LinkedHashMap<>();

    public List<Object> getFilter(String fieldName) {
        return filters.get(fieldName);
    }

    public void setFilter(String fieldName, Object value) {
        filters.computeIfAbsent(fieldName, k -> new ArrayList<>()).add(value);
    }
}

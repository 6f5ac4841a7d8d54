// Stand-in of the host platform's API (kd.bos.*), not the host: a filter condition as saved in JSON by a
// filter control. Each row is {"fieldName", "compareType" (a QFilter compare type), "value" (one value or
// a list), "logic" ("or" joins the row to the ones before with OR, otherwise AND)}.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterCondition {
    private List<Map<String, Object>> filterRow = new ArrayList<>();

    public List<Map<String, Object>> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<Map<String, Object>> filterRow) {
        this.filterRow = filterRow;
    }
}

// Stand-in of the host platform's API (kd.bos.*), not the host: builds a QFilter from a saved filter
// condition against an entity's type.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private FilterObject filterObject;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean isMobile) {
        this(entityType, condition);
    }

    /** The built filter as text ("field cp value" joined with and/or); empty for no rows. */
    public String getFilterString() {
        return filterObject == null || filterObject.getQFilter() == null ? "" : filterObject.getQFilter().toString();
    }

    public void buildFilter(boolean ignoreRight) {
        QFilter all = null;
        List<FilterRow> rows = new ArrayList<>();
        for (Map<String, Object> row : condition == null ? new ArrayList<Map<String, Object>>() : condition.getFilterRow()) {
            String name = String.valueOf(row.get("fieldName"));
            Object cp = row.get("compareType");
            QFilter f = new QFilter(name, cp == null ? "=" : cp.toString(), row.get("value"));
            if (all == null) {
                all = f;
            } else if ("or".equalsIgnoreCase(String.valueOf(row.get("logic")))) {
                all = all.or(f);
            } else {
                all = all.and(f);
            }
            int dot = name.indexOf('.');
            String head = dot > 0 ? name.substring(0, dot) : "";
            boolean entry = dot > 0 && entityType != null && entityType.isEntry(head);
            rows.add(new FilterRow(new FilterField(name, entry ? head : "", entry ? name.substring(dot + 1) : name)));
        }
        filterObject = new FilterObject(all, rows);
    }

    public FilterObject getFilterObject() {
        return filterObject;
    }
}

// Stand-in of the host platform's API (kd.bos.*), not the host: a built filter (its QFilter and rows).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterObject {
    private final QFilter qFilter;
    private final List<FilterRow> filterRows;

    public FilterObject(QFilter qFilter, List<FilterRow> filterRows) {
        this.qFilter = qFilter;
        this.filterRows = filterRows == null ? new ArrayList<>() : filterRows;
    }

    /** The condition as one QFilter, or null when it has no rows. */
    public QFilter getQFilter() {
        return qFilter;
    }

    public String getFilter() {
        return qFilter == null ? "" : qFilter.toString();
    }

    public List<FilterRow> getFilterRows() {
        return filterRows;
    }
}

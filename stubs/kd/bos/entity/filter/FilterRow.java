// Stand-in of the host platform's API (kd.bos.*), not the host: one row of a built filter.
package kd.bos.entity.filter;

public class FilterRow {
    private final FilterField filterField;

    public FilterRow(FilterField filterField) {
        this.filterField = filterField;
    }

    public FilterField getFilterField() {
        return filterField;
    }
}

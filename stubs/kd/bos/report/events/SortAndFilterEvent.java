// Stand-in of the host platform's API (kd.bos.*), not the host: whether a report column can be sorted and filtered.
package kd.bos.report.events;

public class SortAndFilterEvent {
    private final String columnName;
    private boolean sort = true;
    private boolean filter;

    public SortAndFilterEvent(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setSort(boolean sort) {
        this.sort = sort;
    }

    public void setFilter(boolean filter) {
        this.filter = filter;
    }

    @Override
    public String toString() {
        return columnName + (sort ? " sort" : "") + (filter ? " filter" : "");
    }
}

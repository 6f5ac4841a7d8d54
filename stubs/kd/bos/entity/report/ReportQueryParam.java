// Stand-in of the host platform's API (kd.bos.*), not the host: what a report queries with.
package kd.bos.entity.report;

public class ReportQueryParam {
    private FilterInfo filter = new FilterInfo();

    public FilterInfo getFilter() {
        return filter;
    }
}

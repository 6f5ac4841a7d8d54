// Stand-in of the host platform's API (kd.bos.*), not the host: the arguments of a filter panel search: the common filter
// just changed and all submitted values.
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.SearchClickEvent;

public class FilterContainerSearchClickArgs {
    private final SearchClickEvent event;

    public FilterContainerSearchClickArgs(SearchClickEvent event) {
        this.event = event;
    }

    private java.util.List<kd.bos.orm.query.QFilter> fastQFilters = new java.util.ArrayList<>();

    /** The filters of the fast-search box. */
    public java.util.List<kd.bos.orm.query.QFilter> getFastQFilters() {
        return fastQFilters;
    }

    public SearchClickEvent getSearchClickEvent() {
        return event;
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return event.getCurrentCommonFilter();
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return event.getFilterValues();
    }
}

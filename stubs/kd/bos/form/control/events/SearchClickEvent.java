// Stand-in of the host platform's API (kd.bos.*), not the host: a search on the filter panel: the submitted values by kind
// ("customfilter", "schemefilter", "fastfilter"), each a list of {"FieldName": [...], "Value": [...]}.
package kd.bos.form.control.events;

import java.util.List;
import java.util.Map;

public class SearchClickEvent {
    private final Map<String, List<Map<String, List<Object>>>> filterValues;
    private final Map<String, List<Object>> currentCommonFilter;

    public SearchClickEvent(Map<String, List<Map<String, List<Object>>>> filterValues, Map<String, List<Object>> currentCommonFilter) {
        this.filterValues = filterValues;
        this.currentCommonFilter = currentCommonFilter;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }
}

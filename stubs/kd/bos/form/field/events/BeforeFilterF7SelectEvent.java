// Stand-in of the host platform's API (kd.bos.*), not the host: an F7 about to open from a filter panel field: the filters
// and custom parameters it opens with; cancel keeps it closed.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent {
    private final String fieldName;
    private final List<QFilter> qfilters = new ArrayList<>();
    private final List<QFilter> customQFilters = new ArrayList<>();
    private final Map<String, Object> customParams = new HashMap<>();
    private boolean cancel;

    public BeforeFilterF7SelectEvent(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void addCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    @Override
    public String toString() {
        return fieldName + " filters " + qfilters + (customQFilters.isEmpty() ? "" : " custom " + customQFilters)
                + (customParams.isEmpty() ? "" : " params " + customParams) + (cancel ? " cancelled" : "");
    }
}

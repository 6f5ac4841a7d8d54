// Stand-in of the host platform's API (kd.bos.*), not the host: one field of a list's filter panel, with its default value
// and its sub-columns.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterColumn {
    private String fieldName;
    private Object defaultValue;
    private final List<FilterColumn> filterColumns = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The default values (a column with a single default has a list of one). */
    @SuppressWarnings("unchecked")
    public List<Object> getDefaultValues() {
        if (defaultValue instanceof List) {
            return (List<Object>) defaultValue;
        }
        List<Object> values = new ArrayList<>();
        if (defaultValue != null) {
            values.add(defaultValue);
        }
        return values;
    }

    void putDefault(Object value) {
        this.defaultValue = value;
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    @Override
    public String toString() {
        return fieldName + (defaultValue == null ? "" : "=" + stub.Show.text(defaultValue));
    }
}

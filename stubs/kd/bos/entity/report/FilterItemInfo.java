// Stand-in of the host platform's API (kd.bos.*), not the host: one condition of a report's query: field, value, compare type.
package kd.bos.entity.report;

import java.util.Date;

public class FilterItemInfo {
    private final String propName;
    private Object value;
    private final String compareType;

    public FilterItemInfo(String propName, Object value, String compareType) {
        this.propName = propName;
        this.value = value;
        this.compareType = compareType;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getCompareType() {
        return compareType;
    }

    /** The value as a date (a date, or text yyyy-MM-dd[ HH:mm:ss]). */
    public Date getDate() {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        String s = value.toString();
        try {
            return new java.text.SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(s, e);
        }
    }

    @Override
    public String toString() {
        return propName + " " + compareType + " " + stub.Show.text(value);
    }
}

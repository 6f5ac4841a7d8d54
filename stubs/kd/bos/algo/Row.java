// Stand-in of the host platform's API (kd.bos.*), not the host: one row of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    public String getString(int index) {
        Object v = get(index);
        return v == null ? null : v.toString();
    }

    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : (v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim()));
    }

    public Long getLong(int index) {
        Object v = get(index);
        return v == null ? null : (v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim()));
    }

    public Integer getInteger(String field) {
        Long v = getLong(field);
        return v == null ? null : v.intValue();
    }

    public Double getDouble(String field) {
        BigDecimal v = getBigDecimal(field);
        return v == null ? null : v.doubleValue();
    }

    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null ? null : (v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim()));
    }

    public Boolean getBoolean(String field) {
        Object v = get(field);
        return v == null ? null : kd.bos.dataentity.entity.DynamicObject.toBoolean(v);
    }

    public Date getDate(String field) {
        return (Date) get(field);
    }

    public java.sql.Timestamp getTimestamp(String field) {
        Date d = getDate(field);
        return d == null ? null : new java.sql.Timestamp(d.getTime());
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < values.length; i++) {
            b.append(i == 0 ? "" : ", ").append(meta.getFieldNames()[i]).append('=').append(values[i]);
        }
        return b.append('}').toString();
    }
}

// Stand-in of the host platform's API (kd.bos.*), not the host: a data row keyed by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;
    /** Loaded or queried with a select list: only the properties held are there; reading another throws. */
    private boolean selected;

    public DynamicObject() {
        this(new DynamicObjectType(""));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Map<String, Object> values() {
        return values;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    /** Marks the row as holding only the selected properties (stand-in for the host's partial type). */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || (type.getProperties().containsKey(name));
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            Object v = values.get(name);
            if (v instanceof stub.Orm.Ref) {
                v = ((stub.Orm.Ref) v).load();
                values.put(name, v);
            }
            return v == null ? type.empty(name) : v; // an empty field reads as its type's empty value
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                String rest = name.substring(dot + 1);
                return "id".equals(rest) ? ((DynamicObject) head).getPkValue() : ((DynamicObject) head).get(rest);
            }
            if (!selected || head == null) {
                return null;
            }
        }
        if (!selected && type.isEntry(name)) {
            DynamicObjectCollection c = new DynamicObjectCollection(type.entryType(name), this);
            values.put(name, c);
            return c;
        }
        if (name.endsWith("_id")) {
            Object ref = get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        if (selected && values.keySet().stream().noneMatch(name::equalsIgnoreCase)) {
            throw new IllegalArgumentException("property " + name + " does not exist in " + type.getName() + " (not selected)");
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return get(e.getKey());
            }
        }
        return type.empty(name);
    }

    public Object get(int index) {
        return get(new java.util.ArrayList<>(values.keySet()).get(index));
    }

    public void set(String name, Object value) {
        // "x_id" of a reference field x sets the id the reference holds
        if (name.endsWith("_id") && !values.containsKey(name) && type.meta() != null
                && type.meta().refs.containsKey(name.substring(0, name.length() - 3))) {
            values.put(name.substring(0, name.length() - 3), value);
            return;
        }
        if (selected && values.keySet().stream().noneMatch(name::equalsIgnoreCase) && !type.getProperties().containsKey(name)) {
            throw new IllegalArgumentException("property " + name + " does not exist in " + type.getName() + " (not selected)");
        }
        values.put(name, value);
    }

    /** Sets the property at an index (index 0 is the row's id). */
    public void set(int index, Object value) {
        java.util.List<String> names = new java.util.ArrayList<>(values.keySet());
        if (index == 0 && !names.contains("id")) {
            values.put("id", value);
        } else {
            values.put(names.get(index), value);
        }
    }

    public Object getItem(String name) {
        return get(name);
    }

    /**
     * This stub reads the value stored under the key "id", taking the primary key of a row held
     * there, whereas the host's DynamicObject takes its primary key from the property the type
     * marks as its primary key, whatever that property is named.
     */
    public Object getPkValue() {
        Object id = values.get("id");
        return id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id;
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null) {
            DynamicObjectCollection c = new DynamicObjectCollection(type.entryType(name), this);
            values.put(name, c);
            return c;
        }
        return (DynamicObjectCollection) v;
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    public static long toLong(Object v) {
        if (v == null || "".equals(v)) {
            return 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        return new BigDecimal(v.toString().trim()).longValue();
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    public DynamicObject getDynamicObject(int index) {
        return (DynamicObject) get(index);
    }
}

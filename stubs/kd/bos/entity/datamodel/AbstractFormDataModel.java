// Stand-in of the host platform's API (kd.bos.*), not the host: a form's data model, one row of the form's
// entity with its entry rows; setValue fires propertyChanged on the form's plugins as the host does.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import stub.Store;

public abstract class AbstractFormDataModel implements IDataModel {
    private final IFormView view;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int init;
    private boolean changed;

    public AbstractFormDataModel(IFormView view, String entity) {
        this.view = view;
        this.data = new DynamicObject(new DynamicObjectType(entity == null ? "" : entity));
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * includeEntry is ignored in this stub, which always gives the same row; the host's
     * getDataEntity(true) also loads the entry rows along with the main row.
     */
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
    }

    public DynamicObjectType getDataEntityType() {
        return data.getDynamicObjectType();
    }

    public Object getValue(String key) {
        String entry = entryHolding(key);
        if (entry != null) { // a field of entry rows: its value on the entry's current row, as the host gives it
            return getValue(key, getEntryCurrentRowIndex(entry));
        }
        if (data.get(key) == null && fieldType(key).startsWith("mulbasedata:")) {
            data.set(key, typed(key, null));
        }
        if (key.endsWith("_id") && data.get(key) == null && fieldType(key.substring(0, key.length() - 3)).startsWith("basedata:")) {
            return 0L;
        }
        return data.get(key);
    }

    public Object getValue(String key, int row) {
        DynamicObjectCollection rows = entryOf(key);
        return rows == null || row < 0 || row >= rows.size() ? null : rows.get(row).get(key);
    }

    /**
     * An entry field is always written to the main row in this stub, unlike the host, which writes
     * it on the entry's current row as getValue here reads it.
     */
    public void setValue(String key, Object value) {
        if (value != null && !(value instanceof String) && view.getControl(key) instanceof kd.bos.form.field.ComboEdit) {
            value = value.toString(); // a combo field holds its value as text
        }
        Object old = data.get(key);
        data.set(key, reference(data, key, typed(key, value)));
        fire(key, data, -1, old, data.get(key));
    }

    public void setValue(String key, Object value, int row) {
        DynamicObjectCollection rows = entryOf(key);
        if (rows == null || row < 0 || row >= rows.size()) {
            setValue(key, value);
            return;
        }
        DynamicObject r = rows.get(row);
        Object old = r.get(key);
        r.set(key, reference(r, key, typed(key, value)));
        fire(key, r, row, old, r.get(key));
    }

    /** A basedata field set by its id holds the referenced row, as the host loads it. */
    private static Object reference(DynamicObject row, String key, Object value) {
        Store.EntityMeta m = row.getDynamicObjectType().meta();
        if (m != null && m.refs.containsKey(key) && "".equals(value)) {
            return null; // an empty id clears the field
        }
        if (m != null && m.refs.containsKey(key) && value != null && !(value instanceof DynamicObject)) {
            return stub.Orm.loadSingle(m.refs.get(key), value);
        }
        return value;
    }

    private void fire(String key, DynamicObject row, int index, Object old, Object now) {
        view.log("value " + key + (index >= 0 ? "[" + index + "]" : "") + " = " + stub.Show.text(now));
        if (init == 0 && !Objects.equals(old, now)) {
            changed = true;
            view.firePropertyChanged(new PropertyChangedArgs(key, new ChangeData[] {new ChangeData(row, index, old, now)}));
        }
    }

    /** The entry whose rows hold a field the main row (by the entity's metadata) does not have, or null. */
    private String entryHolding(String key) {
        Store.EntityMeta m = data.getDynamicObjectType().meta();
        if (m == null || key.contains(".") || m.column(key) != null) {
            return null;
        }
        for (Store.EntityMeta e : m.entries.values()) {
            if (e.column(key) != null) {
                return e.name;
            }
        }
        return null;
    }

    /** The user works on a row: that row of the entry holding the field becomes the entry's current row. */
    public void focus(String key, int row) {
        String entry = entryHolding(key);
        if (entry != null) {
            currentRows.put(entry, row);
        }
    }

    /** The entry whose rows hold a field: by the entity's metadata, else by the rows already there. */
    private DynamicObjectCollection entryOf(String key) {
        Store.EntityMeta m = data.getDynamicObjectType().meta();
        if (m != null) {
            for (Store.EntityMeta e : m.entries.values()) {
                if (e.column(key) != null || e.entries.containsKey(key)) { // a field, or a sub-entry (multi-select basedata) of its rows
                    return data.getDynamicObjectCollection(e.name);
                }
            }
        }
        DynamicObjectCollection only = null;
        for (Map.Entry<String, Object> e : data.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection c = (DynamicObjectCollection) e.getValue();
                for (DynamicObject r : c) {
                    if (r.values().containsKey(key)) {
                        return c;
                    }
                }
                only = c;
            }
        }
        return only;
    }

    public DynamicObjectCollection getEntryEntity(String key) {
        return data.getDynamicObjectCollection(key);
    }

    /** The stand-in's entry rows are the model's own, so there is no cache to refresh. */
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    public int getEntryRowCount(String key) {
        return getEntryEntity(key).size();
    }

    public DynamicObject getEntryRowEntity(String key, int row) {
        DynamicObjectCollection c = getEntryEntity(key);
        return row >= 0 && row < c.size() ? c.get(row) : null;
    }

    public int createNewEntryRow(String key) {
        getEntryEntity(key).addNew();
        int row = getEntryRowCount(key) - 1;
        for (kd.bos.form.plugin.AbstractFormPlugin p : view.getPlugins()) {
            p.afterAddRow(new kd.bos.entity.datamodel.events.AfterAddRowEventArgs(new kd.bos.entity.property.EntryProp(key), row));
        }
        return row;
    }

    public int[] batchCreateNewEntryRow(String key, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(key);
        }
        return rows;
    }

    public void deleteEntryData(String key) {
        getEntryEntity(key).clear();
    }

    /**
     * No beforeDeleteRow or afterDeleteRow event reaches the plugins in this stub, unlike the
     * host's deleteEntryRow.
     */
    public void deleteEntryRow(String key, int row) {
        getEntryEntity(key).remove(row);
    }

    /** Swaps the row with the one below it. */
    public void moveEntryRowDown(String key, int row) {
        DynamicObjectCollection rows = getEntryEntity(key);
        if (row >= 0 && row + 1 < rows.size()) {
            rows.add(row + 1, rows.remove(row));
            view.log("move " + key + "[" + row + "] down");
        }
    }

    public int getEntryCurrentRowIndex(String key) {
        return currentRows.getOrDefault(key, getEntryRowCount(key) > 0 ? 0 : -1);
    }

    public void setEntryCurrentRowIndex(String key, int row) {
        currentRows.put(key, row);
    }

    public void beginInit() {
        init++;
    }

    public void endInit() {
        init--;
    }

    public boolean getDataChanged() {
        return changed;
    }

    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    public void updateCache() {
    }

    private static java.util.Properties combos;

    /**
     * A field's property: a combo field's values come from combos.properties ("entity.field=value:name,...");
     * any other field is a plain property with its name.
     */
    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty(String key) {
        if (combos == null) {
            combos = new java.util.Properties();
            java.io.InputStream in = IDataModel.class.getClassLoader().getResourceAsStream("combos.properties");
            if (in != null) {
                try (java.io.Reader r = new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)) {
                    combos.load(r);
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        String items = combos.getProperty(getDataEntityType().getName() + "." + key);
        if (items == null) {
            return () -> key;
        }
        kd.bos.entity.property.ComboProp p = new kd.bos.entity.property.ComboProp(key);
        for (String item : items.split(",")) {
            String[] vn = item.split(":", 2);
            p.getComboItems().add(new kd.bos.entity.ValueMapItem(vn[0].trim(),
                    new kd.bos.dataentity.entity.LocaleString(vn.length > 1 ? vn[1].trim() : vn[0].trim())));
        }
        return p;
    }

    /** Creates one entry row per row of the setter, with its values. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        int[] rows = new int[values.rows().size()];
        int i = 0;
        for (java.util.Map<String, Object> v : values.rows().values()) {
            int row = createNewEntryRow(entryKey);
            for (Map.Entry<String, Object> e : v.entrySet()) {
                DynamicObject r = getEntryRowEntity(entryKey, row);
                r.set(e.getKey(), reference(r, e.getKey(), typed(e.getKey(), e.getValue())));
            }
            rows[i++] = row;
        }
        return rows;
    }

    /**
     * A value converted to its field's type, as the host's fields do: types declared in fieldtypes.properties
     * ("entity.field=text", "boolean", "decimal", "basedata:entity" or ":@field", "mulbasedata:entity"); other fields keep the value as given.
     */
    private Object typed(String key, Object value) {
        String type = fieldType(key);
        if ("text".equals(type) && value == null) {
            // A text field holds "" when empty.
            return "";
        }
        if ("decimal".equals(type) && value != null && !(value instanceof java.math.BigDecimal)) {
            // A decimal field holds a BigDecimal whatever number it is given.
            return new java.math.BigDecimal(value.toString());
        }
        if ("boolean".equals(type) && !(value instanceof Boolean)) {
            return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
        }
        if (type.startsWith("basedata:") && value != null && !(value instanceof DynamicObject)) {
            // A basedata field set by id holds the row, as the host loads it; "" clears it. "basedata:@field": the
            // entity that field names.
            String entity = type.substring("basedata:".length());
            entity = entity.startsWith("@") ? String.valueOf(getValue(entity.substring(1))) : entity;
            return "".equals(value) ? null : stub.Orm.loadSingle(entity, value);
        }
        if (type.startsWith("mulbasedata:") && !(value instanceof DynamicObjectCollection)) {
            // A multi-select basedata field holds one row per picked id: fbasedataid (the row) and fbasedataid_id.
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(key), data);
            Object[] ids = value == null ? new Object[0] : value instanceof Object[] ? (Object[]) value
                    : value instanceof java.util.Map ? ((java.util.Map<?, ?>) value).keySet().toArray() // id -> row
                    : ((java.util.Collection<?>) value).toArray();
            for (Object id : ids) {
                DynamicObject row = new DynamicObject(new DynamicObjectType(key));
                String entity = type.substring("mulbasedata:".length());
                row.set("fbasedataid", entity.isEmpty() ? null : stub.Orm.loadSingle(entity, id));
                row.set("fbasedataid_id", id);
                rows.add(row);
            }
            return rows;
        }
        return value;
    }

    private String fieldType(String key) {
        return Store.fieldType(getDataEntityType().getName(), key);
    }
}

// Stand-in of the host platform's API (kd.bos.*), not the host: a form's data, one row of the form's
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

public class IDataModel {
    private final IFormView view;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int init;
    private boolean changed;

    public IDataModel(IFormView view, String entity) {
        this.view = view;
        this.data = new DynamicObject(new DynamicObjectType(entity == null ? "" : entity));
    }

    public DynamicObject getDataEntity() {
        return data;
    }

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
        return data.get(key);
    }

    public Object getValue(String key, int row) {
        DynamicObjectCollection rows = entryOf(key);
        return rows == null || row < 0 || row >= rows.size() ? null : rows.get(row).get(key);
    }

    public void setValue(String key, Object value) {
        Object old = data.get(key);
        data.set(key, reference(data, key, value));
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
        r.set(key, reference(r, key, value));
        fire(key, r, row, old, r.get(key));
    }

    /** A basedata field set by its id holds the referenced row, as the host loads it. */
    private static Object reference(DynamicObject row, String key, Object value) {
        Store.EntityMeta m = row.getDynamicObjectType().meta();
        if (m != null && m.refs.containsKey(key) && value != null && !(value instanceof DynamicObject)) {
            DynamicObject ref = stub.Orm.loadSingle(m.refs.get(key), value);
            return ref;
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

    /** The entry whose rows hold a field: by the entity's metadata, else by the rows already there. */
    private DynamicObjectCollection entryOf(String key) {
        Store.EntityMeta m = data.getDynamicObjectType().meta();
        if (m != null) {
            for (Store.EntityMeta e : m.entries.values()) {
                if (e.column(key) != null) {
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

    public int getEntryRowCount(String key) {
        return getEntryEntity(key).size();
    }

    public DynamicObject getEntryRowEntity(String key, int row) {
        DynamicObjectCollection c = getEntryEntity(key);
        return row >= 0 && row < c.size() ? c.get(row) : null;
    }

    public int createNewEntryRow(String key) {
        getEntryEntity(key).addNew();
        return getEntryRowCount(key) - 1;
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

    public void deleteEntryRow(String key, int row) {
        getEntryEntity(key).remove(row);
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

    public void createNewData() {
        data = new DynamicObject(data.getDynamicObjectType());
    }
}

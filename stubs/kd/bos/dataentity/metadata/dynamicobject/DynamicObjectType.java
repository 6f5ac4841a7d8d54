// Stand-in of the host platform's API (kd.bos.*), not the host: the type of a row, named after its
// entity; where the store has that entity, its entries come from there.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import stub.Store;

public class DynamicObjectType {
    private final String name;
    private final Store.EntityMeta meta;
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this(name, Store.hasEntity(name) ? Store.entity(name) : null);
    }

    public DynamicObjectType(String name, Store.EntityMeta meta) {
        this.name = name;
        this.meta = meta;
    }

    public String getName() {
        return name;
    }

    public Store.EntityMeta meta() {
        return meta;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public boolean isEntry(String key) {
        return meta != null && meta.entries.containsKey(key);
    }

    public DynamicObjectType entryType(String key) {
        return isEntry(key) ? new DynamicObjectType(key, meta.entries.get(key)) : new DynamicObjectType(key, null);
    }
}

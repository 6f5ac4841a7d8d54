// Stand-in of the host platform's API (kd.bos.*), not the host: the type of a row, named after its
// entity; where the store has that entity, its entries come from there.
package kd.bos.dataentity.metadata.dynamicobject;

import stub.Store;

public class DynamicObjectType implements kd.bos.dataentity.metadata.IDataEntityType {
    private final String name;
    private final Store.EntityMeta meta;
    private final kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection properties = new kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this(name, Store.hasEntity(name) ? Store.entity(name) : null);
    }

    public DynamicObjectType(String name, Store.EntityMeta meta) {
        this.name = name;
        this.meta = meta;
    }

    @Override
    public String getName() {
        return name;
    }

    public Store.EntityMeta meta() {
        return meta;
    }

    /** The fields added to the type (addProperty). */
    public kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** Adds a field to the type (its rows then report the property). */
    public void addProperty(kd.bos.dataentity.metadata.IDataEntityProperty property) {
        properties.put(property);
    }

    public boolean isEntry(String key) {
        return meta != null && meta.entries.containsKey(key);
    }

    public DynamicObjectType entryType(String key) {
        return isEntry(key) ? new DynamicObjectType(key, meta.entries.get(key)) : new DynamicObjectType(key, null);
    }
}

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

    /**
     * What an empty field of a form's or entity's row reads as, as the host's fields give it: "" for text or a
     * combo, 0 for an integer or decimal, false for a box, null for a reference or date. The type comes from
     * fieldtypes.properties (by the form's name), else from the field's column; a query result's row (an entity
     * with a table but no metadata here) keeps what the store has.
     */
    public Object empty(String key) {
        Store.EntityMeta root = meta;
        while (root != null && root.parent != null) {
            root = root.parent;
        }
        if (root == null && Store.hasEntity(name)) {
            return null;
        }
        String t = Store.fieldType(root == null ? name : root.name, key);
        switch (t.isEmpty() && meta != null ? meta.fieldType(key) : t) {
            case "text":
                return "";
            case "integer":
                return 0;
            case "decimal":
                return java.math.BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    public boolean isEntry(String key) {
        return meta != null && meta.entries.containsKey(key);
    }

    public DynamicObjectType entryType(String key) {
        return isEntry(key) ? new DynamicObjectType(key, meta.entries.get(key)) : new DynamicObjectType(key, null);
    }
}

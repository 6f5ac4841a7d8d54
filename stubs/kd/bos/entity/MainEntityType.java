// Stand-in of the host platform's API (kd.bos.*), not the host: the type of an entity's main row.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }
    /** The entity's main table (null when the store has no table for it). */
    public String getAlias() {
        return meta() == null ? null : meta().table();
    }

    /** The entity's main org field: its reference to bos_org among sscid, ssccenter, useorg, createorg, org, orgid. */
    public String getMainOrg() {
        if (meta() != null) {
            for (String f : new String[] {"sscid", "ssccenter", "useorg", "createorg", "org", "orgid"}) {
                if ("bos_org".equals(meta().refs.get(f))) {
                    return f;
                }
            }
        }
        return null;
    }

    /** A field of the entity; a reference field is a BasedataProp naming the entity it refers to. */
    public kd.bos.dataentity.metadata.IDataEntityProperty findProperty(String name) {
        if (name == null || meta() == null) {
            return null;
        }
        String ref = meta().refs.get(name);
        if (ref != null) {
            return new kd.bos.entity.property.BasedataProp(name, ref);
        }
        return meta().column(name) == null ? null : () -> name;
    }

    /** The entity's own fields (columns of its tables, without id and masterid) by name. */
    public java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> getAllFields() {
        java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> fields = new java.util.LinkedHashMap<>();
        if (meta() != null) {
            for (java.util.List<String> cols : meta().columns.values()) {
                for (String c : cols) {
                    String name = meta().field(c);
                    if (!"id".equals(name) && !"masterid".equals(name) && !fields.containsKey(name)) {
                        fields.put(name, () -> name);
                    }
                }
            }
        }
        return fields;
    }

    /** The entity and all its entries and sub-entries by name. */
    public java.util.Map<String, EntityType> getAllEntities() {
        java.util.Map<String, EntityType> all = new java.util.LinkedHashMap<>();
        all.put(getName(), this);
        if (meta() != null) {
            addEntries(all, this, meta());
        }
        return all;
    }

    private static void addEntries(java.util.Map<String, EntityType> all, EntityType owner, stub.Store.EntityMeta m) {
        for (stub.Store.EntityMeta e : m.entries.values()) {
            EntityType t = owner instanceof MainEntityType ? new EntryType(e.name, e, owner) : new SubEntryType(e.name, e, owner);
            all.put(e.name, t);
            addEntries(all, t, e);
        }
    }

    /** The primary key: id, a BIGINT column (Long) in the stand-in's tables. */
    public kd.bos.dataentity.metadata.ISimpleProperty getPrimaryKey() {
        return new kd.bos.dataentity.metadata.ISimpleProperty() {
            @Override
            public String getName() {
                return "id";
            }

            @Override
            public Class<?> getPropertyType() {
                return Long.class;
            }
        };
    }
}

// Stand-in of the host platform's API (kd.bos.*), not the host: the type of an entity or of one of its
// entries. Where the store has it, its properties come from its table: the id is the primary key, a
// declared reference a basedata property, an entry an entry property, any other column a simple property of
// the column's type; fields added to the type come after.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.PKFieldProp;
import stub.Store;

public class EntityType extends DynamicObjectType {
    private EntityType parent;

    public EntityType(String name) {
        super(name);
    }

    public EntityType(String name, Store.EntityMeta meta, EntityType parent) {
        super(name, meta);
        this.parent = parent;
    }

    /** The entity (or entry) this entry belongs to; null for an entity. */
    public EntityType getParent() {
        return parent;
    }

    /** The stand-in's metadata has no display names: the entity's name. */
    public LocaleString getDisplayName() {
        return new LocaleString(getName());
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection props = new DataEntityPropertyCollection();
        Store.EntityMeta m = meta();
        if (m != null) {
            for (java.util.Map.Entry<String, java.util.List<String>> t : m.columns.entrySet()) {
                for (String c : t.getValue()) {
                    String field = m.field(c);
                    if (c.equals(m.parentColumn()) || props.containsKey(field) || "seq".equals(field)) {
                        continue;
                    }
                    if (c.equals(m.idColumn())) {
                        props.add(new PKFieldProp(field, Long.class));
                    } else if (m.refs.containsKey(field)) {
                        props.add(new BasedataProp(field, m.refs.get(field)));
                    } else {
                        props.add(new DynamicSimpleProperty(field, javaType(t.getKey(), c), null));
                    }
                }
            }
            for (String e : m.entries.keySet()) {
                props.add(new EntryProp(e));
            }
        }
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : super.getProperties()) {
            props.put(p);
        }
        return props;
    }

    private static Class<?> javaType(String table, String column) {
        Store.Table t = Store.select("SELECT DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ? AND COLUMN_NAME = ?",
                table, column);
        String type = t.rows.isEmpty() ? "" : String.valueOf(t.rows.get(0)[0]).toUpperCase();
        if (type.contains("BIGINT")) {
            return Long.class;
        }
        if (type.contains("INT")) {
            return Integer.class;
        }
        if (type.contains("DECIMAL") || type.contains("NUMERIC")) {
            return java.math.BigDecimal.class;
        }
        if (type.contains("TIMESTAMP") || type.contains("DATE")) {
            return java.util.Date.class;
        }
        if ("CHARACTER".equals(type)) {
            return Boolean.class;
        }
        return String.class;
    }
}

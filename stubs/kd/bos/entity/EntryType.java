// Stand-in of the host platform's API (kd.bos.*), not the host: the type of an entry of an entity.
package kd.bos.entity;

import stub.Store;

public class EntryType extends EntityType {
    public EntryType(String name, Store.EntityMeta meta, EntityType parent) {
        super(name, meta, parent);
    }
}

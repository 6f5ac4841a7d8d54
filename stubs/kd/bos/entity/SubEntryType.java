// Stand-in of the host platform's API (kd.bos.*), not the host: the type of an entry of an entry.
package kd.bos.entity;

import stub.Store;

public class SubEntryType extends EntryType {
    public SubEntryType(String name, Store.EntityMeta meta, EntityType parent) {
        super(name, meta, parent);
    }
}

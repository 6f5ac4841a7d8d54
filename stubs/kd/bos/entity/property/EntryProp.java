// Stand-in of the host platform's API (kd.bos.*), not the host: the property of an entry on an entity.
package kd.bos.entity.property;

public class EntryProp implements kd.bos.dataentity.metadata.IDataEntityProperty {
    private final String name;

    public EntryProp(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}

// Stand-in of the host platform's API (kd.bos.*), not the host: the properties of a data-entity type, in
// order, also found by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    /** Adds the property, replacing one of the same name. */
    public void put(IDataEntityProperty property) {
        removeIf(p -> p.getName().equals(property.getName()));
        add(property);
    }
}

// Stand-in of the host platform's API (kd.bos.*), not the host: a property of a dynamic entity type, with
// its display name (none in the stand-in's metadata: null).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public abstract class DynamicProperty implements IDataEntityProperty {
    private final String name;

    protected DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}

// Stand-in of the host platform's API (kd.bos.*), not the host: a property whose value is a row of another type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityType;

public abstract class DynamicComplexProperty extends DynamicProperty {
    protected DynamicComplexProperty(String name) {
        super(name);
    }

    public abstract IDataEntityType getComplexType();

    @Override
    public Class<?> getPropertyType() {
        return kd.bos.dataentity.entity.DynamicObject.class;
    }
}

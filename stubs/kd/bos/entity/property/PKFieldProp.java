// Stand-in of the host platform's API (kd.bos.*), not the host: the primary-key field of an entity.
package kd.bos.entity.property;

public class PKFieldProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty {
    public PKFieldProp(String name, Class<?> propertyType) {
        super(name, propertyType, null);
    }
}

// Stand-in of the host platform's API (kd.bos.*), not the host: a text field (the stand-in's text primary keys).
package kd.bos.entity.property;

public class VarcharProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty
        implements kd.bos.dataentity.metadata.ISimpleProperty {
    public VarcharProp(String name) {
        super(name, String.class, null);
    }
}

// Stand-in of the host platform's API (kd.bos.*), not the host: a flex field, whose type comes from the
// basedata property it is keyed on.
package kd.bos.entity.property;

public class FlexProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty {
    private final String basePropertyKey;

    public FlexProp(String name, String basePropertyKey) {
        super(name);
        this.basePropertyKey = basePropertyKey;
    }

    public String getBasePropertyKey() {
        return basePropertyKey;
    }

    @Override
    public kd.bos.dataentity.metadata.IDataEntityType getComplexType() {
        return null;
    }
}

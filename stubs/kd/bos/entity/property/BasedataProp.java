// Stand-in of the host platform's API (kd.bos.*), not the host: a reference (basedata) field of an entity.
package kd.bos.entity.property;

public class BasedataProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty {
    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
    }

    @Override
    public kd.bos.dataentity.metadata.IDataEntityType getComplexType() {
        return kd.bos.entity.EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}

// Stand-in of the host platform's API (kd.bos.*), not the host: an entity's type, from the store's entity map.
package kd.bos.entity;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return new MainEntityType(entity);
    }
}

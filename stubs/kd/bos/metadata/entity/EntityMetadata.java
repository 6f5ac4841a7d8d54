// Stand-in of the host platform's API (kd.bos.*), not the host: a form's entity metadata.
package kd.bos.metadata.entity;

public class EntityMetadata {
    private Entity rootEntity;

    public Entity getRootEntity() {
        return rootEntity;
    }

    public void setRootEntity(Entity rootEntity) {
        this.rootEntity = rootEntity;
    }
}

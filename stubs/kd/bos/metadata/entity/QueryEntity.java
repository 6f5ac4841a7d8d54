// Stand-in of the host platform's API (kd.bos.*), not the host: a query form's entity, naming the main
// entity it queries.
package kd.bos.metadata.entity;

public class QueryEntity extends Entity {
    private String entityName;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }
}

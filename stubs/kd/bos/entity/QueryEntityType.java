// Stand-in of the host platform's API (kd.bos.*), not the host: a query entity's type, naming the main
// entity it queries.
package kd.bos.entity;

public class QueryEntityType extends EntityType {
    private final String entityName;

    public QueryEntityType(String name, String entityName) {
        super(name);
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }
}

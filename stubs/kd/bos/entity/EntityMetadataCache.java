// Stand-in of the host platform's API (kd.bos.*), not the host: an entity's type, from the store's entity map.
package kd.bos.entity;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return new MainEntityType(entity);
    }

    /** The operations of an entity's form: each {"key", "name", "type"} (bos_entityoperate). */
    public static java.util.List<java.util.Map<String, Object>> getDataEntityOperate(String entity) {
        java.util.List<java.util.Map<String, Object>> ops = new java.util.ArrayList<>();
        for (Object[] r : stub.Store.select("SELECT FKEY, FNAME, FTYPE FROM T_META_ENTITYOPERATE WHERE FENTITY = ? ORDER BY FID", entity).rows) {
            java.util.Map<String, Object> op = new java.util.LinkedHashMap<>();
            op.put("key", r[0]);
            op.put("name", r[1]);
            op.put("type", r[2]);
            ops.add(op);
        }
        return ops;
    }
}

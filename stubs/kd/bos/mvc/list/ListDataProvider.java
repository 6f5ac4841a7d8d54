// Stand-in of the host platform's API (kd.bos.*), not the host: gives a list's rows page by page; the
// stand-in queries the list's entity with its filters (set by the list before use).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private String entityId;
    private String selectFields = "id";
    private List<QFilter> filters = new ArrayList<>();

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public void setQFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    /** The list's entity type: a query entity (its design names the main entity) or the entity itself. */
    public kd.bos.entity.EntityType getEntityType() {
        Object meta = kd.bos.metadata.dao.MetadataDao.readMeta(
                kd.bos.metadata.dao.MetadataDao.getIdByNumber(entityId, kd.bos.metadata.dao.MetaCategory.Form),
                kd.bos.metadata.dao.MetaCategory.Entity);
        if (meta != null && ((kd.bos.metadata.entity.EntityMetadata) meta).getRootEntity() instanceof kd.bos.metadata.entity.QueryEntity) {
            return new kd.bos.entity.QueryEntityType(entityId,
                    ((kd.bos.metadata.entity.QueryEntity) ((kd.bos.metadata.entity.EntityMetadata) meta).getRootEntity()).getEntityName());
        }
        return new kd.bos.entity.EntityType(entityId);
    }

    /** Rows start .. start + limit - 1 of the list (the select fields, in id order). */
    public DynamicObjectCollection getData(int start, int limit) {
        stub.Store.Table t = stub.Orm.query(entityId, selectFields, filters.toArray(new QFilter[0]), "id", 0);
        DynamicObjectType type = new DynamicObjectType(entityId, null);
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (int i = start; i < t.rows.size() && i < start + limit; i++) {
            DynamicObject o = new DynamicObject(type);
            for (int c = 0; c < t.names.size(); c++) {
                o.set(t.names.get(c), t.rows.get(i)[c]);
            }
            rows.add(o);
        }
        return rows;
    }
}

// Stand-in of the host platform's API (kd.bos.*), not the host: the ORM entry point.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entity) {
        return stub.Orm.newObject(entity);
    }

    public kd.bos.dataentity.entity.DynamicObjectCollection query(String entity, String select, kd.bos.orm.query.QFilter[] filters) {
        return kd.bos.servicehelper.QueryServiceHelper.query(entity, select, filters);
    }

    /** Whole rows (with entries) of an entity that match the filters. */
    public kd.bos.dataentity.entity.DynamicObjectCollection query(String entity, kd.bos.orm.query.QFilter[] filters) {
        kd.bos.dataentity.entity.DynamicObjectCollection c = new kd.bos.dataentity.entity.DynamicObjectCollection(
                new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(entity), null);
        c.addAll(stub.Orm.load(entity, stub.Orm.ids(entity, filters, null)));
        return c;
    }

    public kd.bos.algo.DataSet queryDataSet(String algoKey, String entity, String select, kd.bos.orm.query.QFilter[] filters) {
        return kd.bos.servicehelper.QueryServiceHelper.queryDataSet(algoKey, entity, select, filters, null);
    }

    public kd.bos.algo.DataSet queryDataSet(String algoKey, String entity, String select, kd.bos.orm.query.QFilter[] filters,
            String orderBy) {
        return kd.bos.servicehelper.QueryServiceHelper.queryDataSet(algoKey, entity, select, filters, orderBy);
    }

    public kd.bos.algo.DataSet queryDataSet(String algoKey, String entity, String select, kd.bos.orm.query.QFilter[] filters,
            String orderBy, int top) {
        return kd.bos.servicehelper.QueryServiceHelper.queryDataSet(algoKey, entity, select, filters, orderBy, top);
    }

    public kd.bos.dataentity.entity.DynamicObjectCollection toPlainDynamicObjectCollection(kd.bos.algo.DataSet ds) {
        return kd.bos.orm.impl.ORMUtil.toDynamicObjectCollection(ds, "");
    }

    /** The whole rows of an entity with the given ids. */
    public kd.bos.dataentity.entity.DynamicObjectCollection getByIds(String entity, java.util.List<Object> ids) {
        kd.bos.dataentity.entity.DynamicObjectCollection c = new kd.bos.dataentity.entity.DynamicObjectCollection(
                new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(entity), null);
        c.addAll(stub.Orm.load(entity, ids));
        return c;
    }

    public kd.bos.dataentity.metadata.IDataEntityType getDataEntityType(String entity) {
        return kd.bos.entity.EntityMetadataCache.getDataEntityType(entity);
    }

    public void update(DynamicObject obj) {
        stub.Orm.save(obj);
    }

    public Object insert(DynamicObject obj) {
        stub.Orm.save(obj);
        return obj.getPkValue();
    }

    public boolean exists(String entity, kd.bos.orm.query.QFilter[] filters) {
        return kd.bos.servicehelper.QueryServiceHelper.exists(entity, filters);
    }

    /** Rows start .. start + limit - 1 of the query, in orderBy order. */
    public kd.bos.algo.DataSet queryDataSet(String algoKey, String entity, String select, kd.bos.orm.query.QFilter[] filters,
            String orderBy, int start, int limit) {
        stub.Store.Table t = stub.Orm.query(entity, select, filters, orderBy, 0);
        int end = Math.min(t.rows.size(), start + limit);
        return new kd.bos.algo.DataSet(t.names, start >= end ? new java.util.ArrayList<>() : t.rows.subList(start, end));
    }

    public DynamicObject queryOne(String entity, String select, kd.bos.orm.query.QFilter[] filters) {
        return kd.bos.servicehelper.QueryServiceHelper.queryOne(entity, select, filters);
    }
}

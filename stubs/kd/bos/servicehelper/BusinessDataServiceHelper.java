// Stand-in of the host platform's API (kd.bos.*), not the host: whole rows with their entries.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import stub.Orm;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return Orm.newObject(entity);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Orm.loadSingle(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String select) {
        return Orm.select(Orm.loadSingle(entity, pk), select);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        if (type.meta() != null && type.meta().isEntry()) {
            return Orm.loadEntry(type.meta(), pk);
        }
        return Orm.loadSingle(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entity, String select, QFilter[] filters) {
        List<Object> ids = Orm.ids(entity, filters, null);
        return ids.isEmpty() ? null : Orm.select(Orm.loadSingle(entity, ids.get(0)), select);
    }

    /**
     * There is no cache in this stub, so every FromCache call reads the store, unlike the
     * platform, which serves repeated loads from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String select) {
        return loadSingle(pk, entity, select);
    }

    public static DynamicObject loadSingleFromCache(String entity, String select, QFilter[] filters) {
        return loadSingle(entity, select, filters);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return load(entity, select, filters, null);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy) {
        return load(entity, select, filters, orderBy, 0, Integer.MAX_VALUE);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy, int start, int limit) {
        List<Object> ids = Orm.ids(entity, filters, orderBy);
        int end = (int) Math.min(ids.size(), (long) start + limit);
        List<DynamicObject> rows = Orm.load(entity, start >= end ? new ArrayList<>() : ids.subList(start, end));
        rows.forEach(o -> Orm.select(o, select));
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Orm.load(type.getName(), Arrays.asList(pks)).toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : load(entity, null, filters)) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy, int top) {
        return load(entity, select, filters, orderBy, 0, top);
    }

    /** Loads the rows that the rows' reference fields point to (the stand-in loads a reference when it is read). */
    public static void loadRefence(DynamicObject[] rows, DynamicObjectType type) {
        for (DynamicObject row : rows) {
            for (java.util.Map.Entry<String, Object> e : row.values().entrySet()) {
                row.get(e.getKey());
            }
        }
    }
}

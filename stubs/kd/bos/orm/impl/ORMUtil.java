// Stand-in of the host platform's API (kd.bos.*), not the host: turns a DataSet into rows of an entity.
package kd.bos.orm.impl;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ORMUtil {
    public static DynamicObjectCollection toDynamicObjectCollection(DataSet ds, String entityName) {
        DynamicObjectType type = new DynamicObjectType(entityName, null);
        DynamicObjectCollection c = new DynamicObjectCollection(type, null);
        String[] names = ds.getRowMeta().getFieldNames();
        for (Row r : ds) {
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < names.length; i++) {
                o.set(names[i], r.get(i));
            }
            c.add(o);
        }
        return c;
    }
}

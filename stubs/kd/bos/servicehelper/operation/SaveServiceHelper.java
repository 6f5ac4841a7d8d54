// Stand-in of the host platform's API (kd.bos.*), not the host: writes rows with their entries.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import stub.Orm;

public class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] rows) {
        for (DynamicObject o : rows) {
            Orm.save(o);
        }
        return rows;
    }

    /** Saves rows of the type; rows of an entry type are written under their parent row. */
    public static Object[] save(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, DynamicObject[] rows) {
        if (type.meta() == null || !type.meta().isEntry()) {
            return save(rows);
        }
        for (DynamicObject o : rows) {
            Orm.saveEntry(type.meta(), o);
        }
        return rows;
    }

    public static void update(DynamicObject[] rows) {
        save(rows);
    }

    public static void update(DynamicObject row) {
        Orm.save(row);
    }
}

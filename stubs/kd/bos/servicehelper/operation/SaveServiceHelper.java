// Stand-in of the host platform's API (kd.bos.*), not the host: writes rows with their entries.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import stub.Orm;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] rows) {
        for (DynamicObject o : rows) {
            Orm.save(o);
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

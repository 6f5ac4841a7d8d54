// Stand-in of the host platform's API (kd.bos.*), not the host: deletes rows with their entries.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import stub.Orm;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        return Orm.delete(entity, Orm.ids(entity, filters, null));
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        if (type.meta() != null && type.meta().isEntry()) {
            Orm.deleteEntryRows(type.meta(), Arrays.asList(pks));
            return;
        }
        Orm.delete(type.getName(), Arrays.asList(pks));
    }
}

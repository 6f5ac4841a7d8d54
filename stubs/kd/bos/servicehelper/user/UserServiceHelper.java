// Stand-in of the host platform's API (kd.bos.*), not the host: users' data from the store.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserServiceHelper {
    /** The main-job department of each user (the first position row that is not a part-time job). */
    public static List<Long> getUserMainOrgIds(List<Long> userIds) {
        List<Long> orgIds = new ArrayList<>();
        QFilter f = new QFilter("id", "in", userIds).and(new QFilter("entryentity.ispartjob", "=", "0"));
        for (DynamicObject row : QueryServiceHelper.query("bos_user", "id, entryentity.dpt as dpt", f.toArray(),
                "id, entryentity.seq")) {
            long dpt = row.getLong("dpt");
            if (dpt != 0L && !orgIds.contains(dpt)) {
                orgIds.add(dpt);
            }
        }
        return orgIds;
    }

    /** Each user's avatar path (bos_user.picturefield), "" when a user has none. */
    public static java.util.Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean full) {
        java.util.Map<Long, String> map = new java.util.HashMap<>();
        for (DynamicObject u : QueryServiceHelper.query("bos_user", "id,picturefield",
                new QFilter[] {new QFilter("id", "in", userIds)})) {
            map.put(u.getLong("id"), u.getString("picturefield") == null ? "" : u.getString("picturefield"));
        }
        return map;
    }
}

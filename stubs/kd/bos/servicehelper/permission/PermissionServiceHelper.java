// Stand-in of the host platform's API (kd.bos.*), not the host: permissions. A super user is a
// bos_user with issuperuser; a user's orgs are those of the user's role assignments (perm_userrole).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
    /** The orgs the user has any permission in: all for a super user, else those of the user's role assignments. */
    public static HasPermOrgResult getUserHasPermOrgs(long userId, boolean includeBizOrg) {
        return getAllPermOrgs(userId, null, null, null, null);
    }

    /** Whether the user holds the permission item on the entity: a super user, or any role assignment. */
    public static boolean checkPermission(Long userId, String appId, String entityNum, String permItemId) {
        return isSuperUser(userId) || QueryServiceHelper.exists("perm_userrole", new QFilter[] {new QFilter("user", "=", userId)});
    }

    public static boolean isSuperUser(long userId) {
        return QueryServiceHelper.exists("bos_user",
                new QFilter[] {new QFilter("id", "=", userId), new QFilter("issuperuser", "=", "1")});
    }

    /** All orgs for a super user, else the orgs of the user's role assignments. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNum,
            String permItemId) {
        if (isSuperUser(userId)) {
            return new HasPermOrgResult(true, null);
        }
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject r : QueryServiceHelper.query("perm_userrole", "org", new QFilter[] {new QFilter("user", "=", userId)})) {
            if (!orgs.contains(r.getLong("org"))) {
                orgs.add(r.getLong("org"));
            }
        }
        return new HasPermOrgResult(false, orgs);
    }
    /** 1 when the user may use the entity in the org (a super user, or a role assignment in that org), else 0. */
    public static int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        if (isSuperUser(userId)) {
            return 1;
        }
        return QueryServiceHelper.exists("perm_userrole",
                new QFilter[] {new QFilter("user", "=", userId), new QFilter("org", "=", orgId)}) ? 1 : 0;
    }

    public static int checkPermission(Long userId, Long orgId, String viewType, String appId, String entityNum,
            String permItemId) {
        return checkPermission(userId, orgId, appId, entityNum, permItemId);
    }

    /** Whether the user holds a permission item of an entity in an app: a super user, or any role assignment. */
    public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        return isSuperUser(userId) || QueryServiceHelper.exists("perm_userrole", new QFilter[] {new QFilter("user", "=", userId)});
    }
}

/*
 * Decides whether a user leads user groups in a shared service center, or may act there as an
 * administrator. The checks either load task_usergroup records directly or delegate to
 * UserGroupHelper and TeamLeaderApi. Both verifyIdentity overloads check the admin role first and
 * group leadership second. They record the first match in the page cache under "identity" as
 * "sysadmin" or "groupleader", and write nothing when both checks fail. allMyManageGroup compares
 * a selection of groups with the current user's managed groups and warns on the first group
 * outside them.
 */
package kd.ssc.task.formplugin.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.eventSend.entity.ControlScenarioEnum;
import kd.ssc.task.business.task.UserGroupHelper;
import kd.ssc.task.common.teamleader.TeamLeaderApi;

/**
 * 用户组工具类
 */
public class UserGroupUtil {

    /**
     * 获取当前用户管理的用户组
     */
    @Deprecated
    public static HashSet<Long> getManageGroup(String sscid, String userId) {
        // 过滤共享中心
        QFilter sscFilter = new QFilter("createorg", "=", Long.valueOf(sscid));
        // 过滤用户组
        QFilter qFilter2 = new QFilter("isgroup", "=", "0");

        // Collects ids of task_usergroup records in this center whose isgroup is "0"; the set
        // keeps each group once even if several entry rows match.
        HashSet<Long> manageSet = new HashSet<>(16);
        DynamicObject[] userGroups = BusinessDataServiceHelper
                .load("task_usergroup", "id,entryentity.teamleader,entryentity.userfield", new QFilter[]{sscFilter, qFilter2});
        for (DynamicObject usergroup : userGroups) {
            DynamicObjectCollection usergroupColl = usergroup.getDynamicObjectCollection("entryentity");
            Long userGroupID = usergroup.getLong("id");
            // A group counts only when a single entry row carries both this user's id and the
            // teamleader flag, so a plain member of a group led by someone else is not added;
            // userId must be non-null or equals throws.
            for (DynamicObject user : usergroupColl) {
                String userID = user.getString("userfield.id");
                boolean isLeader = user.getBoolean("teamleader");
                if (isLeader && userId.equals(userID)) {
                    manageSet.add(userGroupID);
                }
            }
        }
        return manageSet;
    }

    /**
     * 根据用户ID查询，获取该用户管理的共享中心
     */
    @Deprecated
    public static HashSet<String> getManageSsc(Long userId) {
        HashSet<String> manageSscSet = new HashSet<>(16);
        // Returns the createorg ids, as strings, of groups matched by both entry filters; several
        // groups in the same center collapse to one value in the set.
        QFilter filter1 = new QFilter("entryentity.teamleader", "=", "1");
        QFilter filter2 = new QFilter("entryentity.userfield.id", "=", userId);

        DynamicObject[] userGroups = BusinessDataServiceHelper
                .load("task_usergroup", "id,entryentity.teamleader,entryentity.userfield,createorg.id", new QFilter[]{filter1, filter2});
        for (DynamicObject usergroup : userGroups) {
            manageSscSet.add(usergroup.getString("createorg.id"));
        }
        return manageSscSet;
    }

    /**
     * 判断用户是否是指定共享中心下的组长
     */
    @Deprecated
    public static boolean isGroupLeader(String userId, String sscId) {
        // getManageGroup takes sscId first, the reverse of this method's own parameter order.
        HashSet<Long> manageGroup = getManageGroup(sscId, userId);
        return !manageGroup.isEmpty();
    }

    /**
     * 验证系统管理员和组长角色
     */
    @Deprecated
    public static boolean verifyIdentity(String sscId, String userId, String adminRoleId, String businessAdminRole, IPageCache pageCache) {
        //是否系统管理员
        boolean adminRole = TeamLeaderApi.isAdminRole(sscId, Long.valueOf(userId), "HXLFBW8ZGNH", "HXLT47Z1L8S");
        // The second role check runs only when the first fails and the caller passed exactly this
        // role id; any other adminRoleId adds no check, and businessAdminRole is never read.
        if (!adminRole && "/JFEAD2U2A1R".equals(adminRoleId)) {
            //是否业务管理员
            adminRole = TeamLeaderApi.isAdminRole(sscId, Long.valueOf(userId), "/JFEAD2U2A1R");
        }
        // Admin takes precedence: when both roles hold, the cache gets "sysadmin" and the group
        // lookup is skipped.
        if (adminRole) {
            pageCache.put("identity", "sysadmin");
            return true;
        }

        //是否组长
        if (isGroupLeader(userId, sscId)) {
            pageCache.put("identity", "groupleader");
            return true;
        }
        return false;
    }

    /**
     * 判断用户是否为指定共享中心下用户组的组长
     *
     * @param sscId    共享中心id
     * @param curUserId      当前登录用户id
     * @param pageCache 缓存
     * @return boolean
     */
    public static boolean isGroupLeader(Long sscId, Long curUserId, IPageCache pageCache) {
        // The user counts as a leader when the helper returns at least one managed group for this
        // center and user.
        Set<Long> manageGroup = UserGroupHelper.getManageGroupOwnCtl(sscId, curUserId, false, pageCache);
        return !manageGroup.isEmpty();
    }


    /**
     * 验证管理员和组长身份
     *
     * @return boolean
     **/
    public static boolean verifyIdentity(String sscId, String userId, IPageCache pageCache, ControlScenarioEnum controlScenario, String[] roleId) {
        //是否管理员，管理员具有全部权限
        boolean adminRole = TeamLeaderApi.isAdminRoleByControlScenario(sscId, Long.valueOf(userId), controlScenario, roleId);
        // As in the deprecated overload, an admin result stops here, so "groupleader" is written
        // only for non-admins.
        if (adminRole) {
            pageCache.put("identity", "sysadmin");
            return true;
        }

        //是否组长
        if (isGroupLeader(Long.valueOf(sscId), Long.valueOf(userId), pageCache)) {
            pageCache.put("identity", "groupleader");
            return true;
        }
        return false;
    }

    /**
     * Only the first center in sscList is used, and an empty list throws
     * IndexOutOfBoundsException. An empty userGroupSet returns true. If the selection is {1,2} and
     * the user manages {1}, the tip is shown once and false is returned.
     */
    public static boolean allMyManageGroup(List<String> sscList, Set<Long> userGroupSet, IFormView formView) {
        Long currUserId = RequestContext.get().getCurrUserId();
        Long sscId = Long.valueOf(sscList.get(0));
        Set<Long> manageGroup = UserGroupHelper.getManageGroupOwnCtl(sscId, currUserId, false, formView.getPageCache());
        for (Long selectGroup: userGroupSet) {
            if (!manageGroup.contains(selectGroup)) {
                formView.showTipNotification(ResManager.loadKDString("用户组组长变更，无权限为任务分配人员。请刷新后重试。","UserGroupUtil_1","ssc-task-formplugin",new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * 是否是机器人用户组
     */
    public static boolean isRobotGroup(Long userGroupId) {
        // Only the isrobots field is loaded for the given group id.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(userGroupId, "task_usergroup", "isrobots");
        return dynamicObject.getBoolean("isrobots");
    }
}

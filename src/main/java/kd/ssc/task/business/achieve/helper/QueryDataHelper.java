/*
 * Collects the ids covered by a shared service center or by a performance indicator. For a center,
 * these are the users in its enabled user groups and its enabled work groups. The indicator
 * methods first resolve the indicator's creating organization with queryIndicatorCtrlOrgSet and
 * then reuse the center queries for it. They differ in how they report a missing indicator: null
 * for orgs and work groups, an empty set for users.
 */
package kd.ssc.task.business.achieve.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 绩效数据查询：共享中心的人员、工作组，绩效指标控制组织下的组织、人员、工作组
 */
public class QueryDataHelper {

    /**
     * Only static methods; the class is not meant to be instantiated.
     */
    private QueryDataHelper() {
    }

    /**
     * 共享中心下的人员：该中心已启用的用户组中的成员
     */
    public static Set<Long> querySSCUsers(Long sscId) {
        // Both center queries use the same filter: records created by the center with enable "1".
        QFilter filter = new QFilter("createorg", "=", sscId).and("enable", "=", "1");
        DynamicObjectCollection users = QueryServiceHelper.query("task_usergroup", "entryentity.userfield as userid",
                new QFilter[]{filter});
        Set<Long> userIds = new HashSet<>(users.size());
        for (DynamicObject user : users) {
            // Entry rows without a user read as 0 and are skipped; because the result is a set, a
            // user in several groups appears only once.
            if (user.getLong("userid") != 0L) {
                userIds.add(user.getLong("userid"));
            }
        }
        return userIds;
    }

    /**
     * 共享中心下已启用的工作组
     */
    public static Set<Long> queryWorkgroupBySSC(Long sscId) {
        QFilter filter = new QFilter("createorg", "=", sscId).and("enable", "=", "1");
        DynamicObjectCollection groups = QueryServiceHelper.query("task_workgroup", "id", new QFilter[]{filter});
        Set<Long> groupIds = new HashSet<>(groups.size());
        for (DynamicObject group : groups) {
            groupIds.add(group.getLong("id"));
        }
        return groupIds;
    }

    /**
     * 指标的控制组织（创建组织）；没有指标时为 null，表示不限
     */
    public static Set<Long> queryIndicatorCtrlOrgSet(Long indicatorId) {
        // A null id skips the query. A null id and an id with no record both return null.
        DynamicObject indicator = indicatorId == null ? null
                : QueryServiceHelper.queryOne("ssc_achievetarget", "createorg", new QFilter[]{new QFilter("id", "=", indicatorId)});
        if (indicator == null) {
            return null;
        }
        // When an indicator exists, the result always holds exactly one org: its creating org.
        Set<Long> orgIds = new HashSet<>(1);
        orgIds.add(indicator.getLong("createorg"));
        return orgIds;
    }

    /**
     * 指标控制组织下的人员；没有指标时为空
     */
    public static Set<Long> queryIndicatorCtrlUserSet(Long indicatorId) {
        Set<Long> userIds = new HashSet<>();
        Set<Long> orgIds = queryIndicatorCtrlOrgSet(indicatorId);
        // Unlike the org and work-group variants, a missing indicator gives an empty set here, not
        // null, so callers cannot tell "no restriction" apart from "no users".
        if (orgIds != null) {
            for (Long orgId : orgIds) {
                userIds.addAll(querySSCUsers(orgId));
            }
        }
        return userIds;
    }

    /**
     * 指标控制组织下的工作组；没有指标时为 null，表示不限
     */
    public static Set<Long> queryIndicatorCtrlWorkgroupSet(Long indicatorId) {
        Set<Long> orgIds = queryIndicatorCtrlOrgSet(indicatorId);
        // null is passed on so callers can read it as "no restriction".
        if (orgIds == null) {
            return null;
        }
        Set<Long> groupIds = new HashSet<>();
        for (Long orgId : orgIds) {
            groupIds.addAll(queryWorkgroupBySSC(orgId));
        }
        return groupIds;
    }
}

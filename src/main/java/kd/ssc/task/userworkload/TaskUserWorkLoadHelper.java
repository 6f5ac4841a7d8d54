/*
 * Picks a handler for tasks by workload. getMatchAndLeastPerson matches the first task to enabled
 * distribution rules, keeps the user groups of entries whose organisation range fits, drops every
 * group the applier is in, and returns the active member with the fewest processing tasks with
 * that member's group. inOrgRange runs one extra query per rule entry.
 */
package kd.ssc.task.userworkload;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.task.dis.WorkerStatusPojo;

/**
 * 按工作量分配任务处理人
 */
public class TaskUserWorkLoadHelper {

    /** 新版工作量选人界面 */
    private static final String FORM_NEW = "task_userworkload_new";

    /**
     * 按工作量选人的界面：部署了新版界面时用新版，否则用旧版
     */
    public static String getFormId() {
        // The new form is used exactly when its list metadata is found in the metadata cache.
        return FormMetadataCache.getListMeta(FORM_NEW) != null ? FORM_NEW : "task_userworkload";
    }

    /**
     * 在任务匹配的分配规则的用户组中，取处理中任务最少的人（相同时取用户id小的）；无人可分时为null。
     * 入参按任务一一对应，这里按第一个任务匹配。
     *
     * @param orgIDList        任务的组织
     * @param sscList          任务的共享中心
     * @param taskIds          任务id
     * @param tTypeBTypeList   "任务类型,任务单据"
     * @param applierOfCurTask 需跨组处理时的申请人（其所在用户组及本人不参与分配），0表示不限
     */
    public static WorkerStatusPojo getMatchAndLeastPerson(List<String> orgIDList, List<String> sscList, List<Long> taskIds,
                                                          List<String> tTypeBTypeList, Long applierOfCurTask) {
        // Only index 0 of each list is read; the first entry splits into the task type id before
        // the comma and the bill type id after it.
        String[] typeAndBill = tTypeBTypeList.get(0).split(",");
        // A null organisation becomes 0, which matches only rule entries without an organisation
        // range.
        long orgId = Long.parseLong(orgIDList.get(0) == null ? "0" : orgIDList.get(0));
        QFilter[] ruleFilters = new QFilter[]{new QFilter("ssccenter", "=", Long.valueOf(sscList.get(0))),
            new QFilter("tasktype", "=", Long.valueOf(typeAndBill[0])), new QFilter("enable", "=", "1"),
            new QFilter("entryentity.billtype", "=", Long.valueOf(typeAndBill[1]))};
        List<Long> groupIds = new ArrayList<>();
        for (DynamicObject rule : QueryServiceHelper.query("task_disrule",
                "entryentity1.id entryid,entryentity1.usergroup usergroup", ruleFilters)) {
            long groupId = rule.getLong("usergroup");
            // Group 0 and repeat groups are skipped, so groupIds keeps first-seen order without
            // duplicates.
            if (groupId != 0L && !groupIds.contains(groupId) && inOrgRange(rule.getLong("entryid"), orgId)) {
                groupIds.add(groupId);
            }
        }
        // 用户 -> 所在用户组
        Map<Long, Long> userGroup = new LinkedHashMap<>();
        List<Long> applierGroups = new ArrayList<>();
        DynamicObjectCollection members = QueryServiceHelper.query("task_usergroup",
                "id,entryentity.userfield userid,entryentity.usestatus usestatus",
                new QFilter[]{new QFilter("id", "in", groupIds)}, "id");
        // The applier's groups are gathered in a full pass first so the exclusion below holds
        // wherever the applier's rows fall in the result.
        for (DynamicObject member : members) {
            if (applierOfCurTask != null && applierOfCurTask != 0L && applierOfCurTask == member.getLong("userid")) {
                applierGroups.add(member.getLong("id"));
            }
        }
        for (DynamicObject member : members) {
            long userId = member.getLong("userid");
            if (userId != 0L && member.getBoolean("usestatus") && !applierGroups.contains(member.getLong("id"))) {
                // A user in several groups is tied to the lowest group id, since rows are sorted
                // by id; only members whose usestatus is on count.
                userGroup.putIfAbsent(userId, member.getLong("id"));
            }
        }
        Long leastUser = null;
        int leastLoad = Integer.MAX_VALUE;
        for (Long userId : userGroup.keySet()) {
            // One query per candidate counts that user's tasks in the processing pool.
            int load = QueryServiceHelper.query("task_task", "id", new QFilter[]{new QFilter("personid", "=", userId),
                new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue())}).size();
            // Example: loads 3 for user 7, 3 for user 5 and 4 for user 9 pick user 5.
            if (load < leastLoad || (load == leastLoad && userId < leastUser)) {
                leastLoad = load;
                leastUser = userId;
            }
        }
        return leastUser == null ? null : new WorkerStatusPojo(leastUser, userGroup.get(leastUser));
    }

    /**
     * 规则行未限定组织范围，或组织在范围内
     */
    private static boolean inOrgRange(long ruleEntryId, long orgId) {
        DynamicObjectCollection range = QueryServiceHelper.query("task_disrule",
                "entryentity1.orgrange.fbasedataid orgid", new QFilter[]{new QFilter("entryentity1.id", "=", ruleEntryId)});
        boolean limited = false;
        for (DynamicObject r : range) {
            // Rows with org id 0 are not range entries; range {10, 20} accepts org 20 and rejects
            // org 30, and an entry with only 0 rows accepts any org.
            if (r.getLong("orgid") != 0L) {
                limited = true;
                if (r.getLong("orgid") == orgId) {
                    return true;
                }
            }
        }
        return !limited;
    }
}

/*
 * Builds the overall board. getDefaultBoard lists the centers the current user may see and picks
 * the checked one. It counts that center's pending and completed tasks and lists all work groups
 * as classifies. If any work group exists, it fills the chart for the first one through
 * loadUserGroupChart. loadUserGroupChart can also be called on its own to switch work group or
 * chart type; it counts the center's tasks per user group of that work group.
 */
package kd.ssc.task.business.boardv2.facade;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.task.business.boardv2.pojo.BoardResult;

/**
 * 整体看板取数：用户有权的共享中心、选中中心的任务指标、按人员分组（工作组）的用户组图表
 */
public class BoardDataHelper {

    /** 图表类型：处理中的任务 */
    public static final String CHART_PENDING = "pending";

    /** 图表类型：已完成的任务 */
    public static final String CHART_COMPLETED = "completed";

    private static final String BOARD_FORM = "som_board";

    /**
     * Permission item passed together with BOARD_FORM to the organization permission check.
     */
    private static final String PERM_ITEM = "47150e89000000ac";

    /**
     * Application id used in the permission check, fixed for the instance.
     */
    private final String appId;

    public BoardDataHelper(String appId) {
        this.appId = appId;
    }

    /**
     * 看板数据
     *
     * @param org     组织；0表示未选
     * @param isCache 组织取自缓存时为true，此时组织须仍在有权的共享中心内，否则改用默认共享中心
     * @param board   看板
     */
    public BoardResult getDefaultBoard(long org, boolean isCache, String board) {
        BoardResult result = new BoardResult();
        result.setBoard(board);
        List<Map<String, Object>> orgs = queryPermSscOrgs();
        result.setOrgs(orgs);
        long checked = org;
        // The first permitted center replaces org when org is 0, or when it came from cache and is
        // no longer permitted; for example, cached 5 with permitted [3, 7] gives 3. A non-cached
        // org is kept even if it is not in the list.
        if (org == 0L || isCache && !containsOrg(orgs, org)) {
            checked = orgs.isEmpty() ? 0L : (Long) orgs.get(0).get("id");
        }
        result.setCheckedOrg(String.valueOf(checked));
        // With no permitted center, the result carries the empty org list, checked org "0", and
        // empty data, classifies and chart.
        if (checked == 0L) {
            return result;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        QFilter sscFilter = new QFilter("sscid", "=", checked);
        // Counts are taken by loading all matching ids and using the list size: pending from
        // task_task, completed from task_taskhistory.
        int pending = QueryServiceHelper.query("task_task", "id", sscFilter.toArray()).size();
        int completed = QueryServiceHelper.query("task_taskhistory", "id", sscFilter.toArray()).size();
        data.put(CHART_PENDING, pending);
        data.put(CHART_COMPLETED, completed);
        data.put("total", pending + completed);
        result.setData(data);

        List<Map<String, Object>> classifies = new ArrayList<>();
        // Work groups are read without any filter and ordered by number, so classifies do not
        // depend on the checked center.
        for (DynamicObject wg : QueryServiceHelper.query("task_workgroup", "id,name", null, "number")) {
            Map<String, Object> one = new LinkedHashMap<>();
            one.put("id", wg.getLong("id"));
            one.put("name", wg.getString("name"));
            classifies.add(one);
        }
        result.setClassifies(classifies);
        if (!classifies.isEmpty()) {
            // Only the classify, chart type and chart are copied from the nested result; its
            // checkedOrg already equals checked.
            BoardResult chart = loadUserGroupChart(checked, (Long) classifies.get(0).get("id"), CHART_PENDING);
            result.setCurClassifyId(chart.getCurClassifyId());
            result.setChartType(chart.getChartType());
            result.setChart(chart.getChart());
        }
        return result;
    }

    /**
     * 人员分组图表：工作组下每个用户组在该共享中心的任务数（处理中或已完成）
     */
    public BoardResult loadUserGroupChart(Long org, Long classifyId, String chartType) {
        BoardResult result = new BoardResult();
        result.setCheckedOrg(String.valueOf(org));
        result.setCurClassifyId(classifyId);
        result.setChartType(chartType);
        // Any chart type other than CHART_COMPLETED, including null, counts pending tasks from
        // task_task.
        String entity = CHART_COMPLETED.equals(chartType) ? "task_taskhistory" : "task_task";
        List<Map<String, Object>> chart = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("task_workgroup",
                "entryentity.usergroup as usergroup", new QFilter("id", "=", classifyId).toArray())) {
            long userGroupId = row.getLong("usergroup");
            // Entry rows without a user group read as 0 and are skipped.
            if (userGroupId == 0L) {
                continue;
            }
            DynamicObject userGroup = QueryServiceHelper.queryOne("task_usergroup", "id,name",
                    new QFilter("id", "=", userGroupId).toArray());
            QFilter filter = new QFilter("sscid", "=", org).and(new QFilter("usergroup", "=", userGroupId));
            Map<String, Object> one = new LinkedHashMap<>();
            one.put("id", userGroupId);
            // A user group with no record still gets a chart entry, with a null name.
            one.put("name", userGroup == null ? null : userGroup.getString("name"));
            // Each user group costs two queries, one for its name and one for its task count.
            one.put("value", QueryServiceHelper.query(entity, "id", filter.toArray()).size());
            chart.add(one);
        }
        result.setChart(chart);
        return result;
    }

    /**
     * 当前用户有权的共享中心（fisscc = '1'），按编码排序
     */
    private List<Map<String, Object>> queryPermSscOrgs() {
        long userId = RequestContext.get().getCurrUserId();
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(userId, "12", appId, BOARD_FORM, PERM_ITEM);
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("fisscc", "=", "1"));
        // Unless the user has all-org permission or is a super user, the list is limited to the
        // permitted org ids; fisscc "1" keeps only shared service centers.
        if (!perm.hasAllOrgPerm() && !PermissionServiceHelper.isSuperUser(userId)) {
            filters.add(new QFilter("id", "in", perm.getHasPermOrgs()));
        }
        List<Map<String, Object>> orgs = new ArrayList<>();
        for (DynamicObject o : QueryServiceHelper.query("bos_org", "id,name", filters.toArray(new QFilter[0]), "number")) {
            Map<String, Object> one = new LinkedHashMap<>();
            one.put("id", o.getLong("id"));
            one.put("name", o.getString("name"));
            orgs.add(one);
        }
        return orgs;
    }

    private static boolean containsOrg(List<Map<String, Object>> orgs, long org) {
        for (Map<String, Object> one : orgs) {
            // Unboxes the stored id, which queryPermSscOrgs always puts in as a Long.
            if (((Long) one.get("id")) == org) {
                return true;
            }
        }
        return false;
    }
}

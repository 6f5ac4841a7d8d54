/*
 * Builds the DisRequestCtx for each distribution scenario: automatic, manual, no-pass
 * redistribution, ask-task and pre-distribution. Every path starts from the base data gathered
 * across the given tasks: quality-sample task ids, earlier handlers of their bills, and the robot
 * on-duty parameter. fillSscData then adds one centre's ordered rules, robot groups and workload.
 * Automatic distribution prepares the base once for all centres and copies it for each centre. The
 * other paths build a base just for their own tasks. Rule loading also serves ProxyPOJO's lookup
 * of configured implementation classes.
 */
package kd.ssc.task.disRebuild.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;
import kd.ssc.config.TaskParamHelper;
import kd.ssc.task.dis.BillNumPersonPOJO;
import kd.ssc.task.dis.BillTypeCusFilterPojo;
import kd.ssc.task.dis.CusDisrulePojo;
import kd.ssc.task.dis.OrgSetUserGroupPojo;
import kd.ssc.task.disRebuild.pojo.DisRequestCtx;
import kd.ssc.task.service.distask.WorkLoadService;

/**
 * 构建各分配场景的上下文
 */
public class DisRequestCtxConstructUtil {

    /**
     * 自动分配的公共数据：抽检任务、单据的历史处理人、应用参数（所有共享中心的任务一起准备）
     */
    public static DisRequestCtx constructDisRequestCtx4AutoDisBase(List<DynamicObject> allTasks) {
        DisRequestCtx ctx = new DisRequestCtx();
        ctx.setDisType(DisTypeEnum.AUTO_DIS);
        Set<Long> qualityTaskIds = new HashSet<>();
        Set<String> billIds = new HashSet<>();
        for (DynamicObject task : allTasks) {
            // A task counts as a quality-sample task when its sample library id is positive, the
            // same test as OtherUtil.isQualityTask.
            if (task.getLong("qualitysamplelibrary.id") > 0) {
                qualityTaskIds.add(task.getLong("id"));
            }
            // The set keeps each bill once, so several tasks of one bill query its history once.
            if (task.getString("billid") != null) {
                billIds.add(task.getString("billid"));
            }
        }
        ctx.setQualityTaskIds(qualityTaskIds);
        ctx.setReturnMatchRulePojos(getReturnMatchRulePojos(billIds));
        Map<String, Object> appParameterMap = new HashMap<>(2);
        Object robotsDistriOnDuty = TaskParamHelper.getTaskParamByName("robotsdistrionduty");
        // String.valueOf(null) gives "null", which Boolean.valueOf reads as false, so a missing
        // parameter counts as off.
        appParameterMap.put("robotsdistrionduty", Boolean.valueOf(String.valueOf(robotsDistriOnDuty)));
        ctx.setAppParameterMap(appParameterMap);
        return ctx;
    }

    /** 一个共享中心的自动分配上下文：公共数据加上该中心的规则、机器人用户组和负载 */
    public static DisRequestCtx constructDisRequestCtx4AutoDis(Long sscId, DisRequestCtx baseCtx) {
        // The copy shares the base data; only the centre fields set next differ between centres.
        DisRequestCtx ctx = baseCtx.copy();
        // Person 0 skips the user-group restriction, so automatic distribution gets all of the
        // centre's enabled rules.
        fillSscData(ctx, sscId, getDisRules(sscId, 0L, null));
        return ctx;
    }

    /** 手工分配：任务所在共享中心和给定的规则 */
    public static DisRequestCtx constructDisRequestCtx4ManualDis(long disTaskId, DynamicObject[] rules) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(disTaskId, "task_task");
        List<DynamicObject> tasks = new ArrayList<>(1);
        tasks.add(task);
        // The manual path reuses the base builder for just this one task, then switches the type
        // and uses the caller's rules instead of loading them.
        DisRequestCtx ctx = constructDisRequestCtx4AutoDisBase(tasks);
        ctx.setDisType(DisTypeEnum.MANUAL_DIS);
        List<CusDisrulePojo> ruleList = new ArrayList<>(rules.length);
        // Rules keep the order the caller passed, since ruleInfos is a LinkedHashMap.
        for (DynamicObject rule : rules) {
            ruleList.add(toRulePojo(rule));
        }
        // The centre comes from the task itself, not from a parameter.
        fillSscData(ctx, task.getLong("sscid.id"), ruleList);
        ctx.setDisTaskId(disTaskId);
        ctx.setDisTask(task);
        return ctx;
    }

    /** 自动审核不通过转人工分配 */
    public static DisRequestCtx constructDisRequestCtx4TransRedist(Long sscid, List<DynamicObject> taskList) {
        // Same as automatic distribution for one centre, but the base is built from just these
        // tasks before the type is changed.
        DisRequestCtx ctx = constructDisRequestCtx4AutoDis(sscid, constructDisRequestCtx4AutoDisBase(taskList));
        ctx.setDisType(DisTypeEnum.NOPASS_DIS);
        return ctx;
    }

    /** 主动获取：只用当前用户所在用户组的规则 */
    public static DisRequestCtx constructDisRequestCtx4AskTask(Long userId, Long sscid, List<DynamicObject> tasks) {
        DisRequestCtx ctx = constructDisRequestCtx4AutoDisBase(tasks);
        ctx.setDisType(DisTypeEnum.MANUAL_GET);
        ctx.setUserId(userId);
        // Passing the user id limits the rules to those whose group entries include a group the
        // user is active in.
        fillSscData(ctx, sscid, getDisRules(sscid, userId, null));
        return ctx;
    }

    /** 预分配 */
    public static DisRequestCtx constructPredisCtx(Long sscId, List<DynamicObject> tasks) {
        return constructDisRequestCtx4AutoDis(sscId, constructDisRequestCtx4AutoDisBase(tasks));
    }

    /** 扩展服务配置的实现类（implementname），按编码排序 */
    public static DynamicObjectCollection getImplementClass(String interfaceName) {
        // Only enabled rows for this interface name are returned, ordered by number for
        // ProxyPOJO's first-row choice.
        QFilter nameFilter = new QFilter("interfacename", "=", interfaceName);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        return QueryServiceHelper.query("task_implementclass", "implementname",
                new QFilter[] {nameFilter, enableFilter}, "number");
    }

    /**
     * 共享中心启用的分配规则，按优先级、编码排序；person大于0时只取其所在用户组参与的规则
     */
    public static List<CusDisrulePojo> getDisRules(long sscid, long person, QFilter extFilter) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("ssccenter", "=", sscid));
        filters.add(new QFilter("enable", "=", "1"));
        if (extFilter != null) {
            filters.add(extFilter);
        }
        // When person is above 0, the user's groups are found first: groups where the user has an
        // entry with use status "1". Rules are then limited to those listing any of those groups.
        if (person > 0) {
            QFilter userFilter = new QFilter("entryentity.userfield", "=", person);
            List<Object> groupIds = new ArrayList<>();
            for (DynamicObject g : QueryServiceHelper.query("task_usergroup", "id",
                    new QFilter[] {userFilter, new QFilter("entryentity.usestatus", "=", "1")})) {
                groupIds.add(g.getLong("id"));
            }
            filters.add(new QFilter("entryentity1.usergroup", "in", groupIds));
        }
        List<CusDisrulePojo> rules = new ArrayList<>();
        // Ordered by priority and then number, and fillSscData keeps this order when it builds
        // ruleInfos.
        for (DynamicObject rule : BusinessDataServiceHelper.load("task_disrule", "id,number,ssccenter,tasktype,entryentity,entryentity1",
                filters.toArray(new QFilter[0]), "priority,number")) {
            rules.add(toRulePojo(rule));
        }
        return rules;
    }

    private static void fillSscData(DisRequestCtx ctx, long sscId, List<CusDisrulePojo> rules) {
        ctx.setSscid(sscId);
        // If two rules shared an id, the later one would replace the earlier value while keeping
        // the first one's position.
        Map<Long, CusDisrulePojo> ruleInfos = new LinkedHashMap<>();
        for (CusDisrulePojo rule : rules) {
            ruleInfos.put(rule.getId(), rule);
        }
        ctx.setRuleInfos(ruleInfos);
        // Robot groups and workload are per centre, so they are set here and not in the shared
        // base.
        ctx.setRobertGroupMap(RobertUserGroupUtil.getRobertGroupMap(sscId));
        ctx.setWorkload(new WorkLoadService(sscId));
    }

    private static CusDisrulePojo toRulePojo(DynamicObject rule) {
        CusDisrulePojo pojo = new CusDisrulePojo(rule.getLong("id"), rule.getString("number"),
                rule.getLong("ssccenter.id"), rule.getLong("tasktype.id"));
        for (DynamicObject entry : rule.getDynamicObjectCollection("entryentity")) {
            // One bill-type filter per row of the first entry, carrying the filter and
            // credit-level JSON tags as stored.
            pojo.getBillTypeCusFilterList().add(new BillTypeCusFilterPojo(entry.getLong("billtype.id"),
                    entry.getString("filterrulejson_tag"), entry.getString("applycreditleveljoson_tag")));
        }
        for (DynamicObject entry : rule.getDynamicObjectCollection("entryentity1")) {
            Set<Long> orgSet = new HashSet<>();
            // Collects the org range of each group row; an empty range gives an empty set.
            for (DynamicObject org : entry.getDynamicObjectCollection("orgrange")) {
                orgSet.add(org.getLong("fbasedataid.id"));
            }
            DynamicObject group = entry.getDynamicObject("usergroup");
            pojo.getOrgSetUserGroupPojoList().add(new OrgSetUserGroupPojo(entry.getLong("usergroup.id"), orgSet,
                    group != null && group.getBoolean("enable")));
        }
        return pojo;
    }

    /** 单据以前的处理人，最近处理的在前 */
    private static List<BillNumPersonPOJO> getReturnMatchRulePojos(Set<String> billIds) {
        List<BillNumPersonPOJO> pojos = new ArrayList<>();
        // Returns at once when there are no bill ids, which avoids an "in" query with an empty
        // list.
        if (billIds.isEmpty()) {
            return pojos;
        }
        QFilter billFilter = new QFilter("billid", "in", new ArrayList<>(billIds));
        // Only history rows with a real handler (person id above 0) are kept.
        QFilter personFilter = new QFilter("personid", ">", 0L);
        for (DynamicObject his : QueryServiceHelper.query("task_taskhistory",
                "billid,tasktypeid.id as tasktypeid,usergroup,personid.id as personid,autoprocessresult",
                new QFilter[] {billFilter, personFilter}, "completetime desc")) {
            pojos.add(new BillNumPersonPOJO(his.getString("billid"), his.getLong("tasktypeid"),
                    his.getLong("usergroup"), his.getLong("personid"), his.getString("autoprocessresult")));
        }
        return pojos;
    }
}

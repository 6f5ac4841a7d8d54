/*
 * Supports reallocation. matchAllRule4Single serves manual allocation: it lists every rule that
 * fits the task together with all groups whose organisation matches, instead of stopping at the
 * first handler as automatic allocation does. distribute4Single sends a task that failed
 * auto-approval through the shared single-task allocation with a fresh proxy.
 */
package kd.ssc.task.disRebuild.engine;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.ssc.task.dis.CusDisrulePojo;
import kd.ssc.task.dis.OrgSetUserGroupPojo;
import kd.ssc.task.disRebuild.pojo.DisRequestCtx;
import kd.ssc.task.disRebuild.pojo.ProxyPOJO;
import kd.ssc.task.disRebuild.service.MatchRuleResult;
import kd.ssc.task.disRebuild.service.impl.GroupMatchRuleServiceImpl;

/**
 * 重新分配：手工分配时列出任务可用的规则和用户组；自动审核不通过的任务转人工分配
 */
public class Distribution4Redist {
    private static final Log log = LogFactory.getLog(Distribution4Redist.class);

    /**
     * 上下文中适用于任务的每个规则里组织匹配的用户组（规则id -> 用户组id）；匹配出错的规则记入errRuleDyns
     */
    public static Map<Long, Set<Long>> matchAllRule4Single(DisRequestCtx ctx, long disTaskId, boolean isRectification,
            List<Long> errRuleDyns) {
        Map<Long, Set<Long>> ruleGroups = new HashMap<>(ctx.getRuleInfos().size());
        DynamicObject task = ctx.getDisTask();
        GroupMatchRuleServiceImpl groupService = new GroupMatchRuleServiceImpl();
        groupService.setRequestCtx(ctx);
        // Each rule is handled in its own try, so an error in one rule is logged and its id noted,
        // and the next rule still runs.
        for (CusDisrulePojo rule : ctx.getRuleInfos().values()) {
            try {
                if (!Distribution4DifferentSSC.ruleFitTask(ctx, rule, task)) {
                    continue;
                }
                // A new result for each rule keeps one rule's matches out of the next.
                MatchRuleResult result = new MatchRuleResult();
                for (OrgSetUserGroupPojo groupPojo : rule.getOrgSetUserGroupPojoList()) {
                    ctx.setCurrentRuleId(rule.getId());
                    ctx.setUsergroupId(groupPojo.getGroup());
                    // Every group is passed to the group service without checking its outcome
                    // here; the matches are read back afterwards from the result's rule-and-group
                    // map.
                    groupService.match(disTaskId, result);
                }
                if (result.getMatchedRuleAndGroups() != null) {
                    for (Map.Entry<Long, List<Long>> entry : result.getMatchedRuleAndGroups().entrySet()) {
                        // LinkedHashSet keeps groups in the order they matched and drops
                        // duplicates when the same rule's groups repeat.
                        ruleGroups.computeIfAbsent(entry.getKey(), k -> new LinkedHashSet<>()).addAll(entry.getValue());
                    }
                }
            } catch (RuntimeException e) {
                log.error("手工分配规则匹配异常，规则：" + rule.getId(), e);
                // errRuleDyns is optional; when it is null, the failing rule is only logged.
                if (errRuleDyns != null) {
                    errRuleDyns.add(rule.getId());
                }
            }
        }
        return ruleGroups;
    }

    /** 自动审核不通过的任务按规则重新分配 */
    public static boolean distribute4Single(DisRequestCtx ctx, long taskId) {
        return Distribution4DifferentSSC.distribute4Single(ctx, taskId, new ProxyPOJO());
    }
}

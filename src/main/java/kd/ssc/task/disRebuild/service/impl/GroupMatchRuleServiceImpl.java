/*
 * Decides whether one user group under the current distribution rule may take the task being
 * distributed, and records that decision in the shared result. The rule, group, task, service
 * centre and return history all come from the DisRequestCtx, so setRequestCtx must be called
 * before match. A group passes when its org-set entry contains the task's org and is enabled. A
 * robot group must also get past two more checks: the task must not be a quality task, and its
 * return history must allow redistribution. On success the rule and group are stored as the match
 * and the group is appended to the result's rule-to-groups map.
 */
package kd.ssc.task.disRebuild.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.ssc.task.dis.BillNumPersonPOJO;
import kd.ssc.task.dis.CusDisrulePojo;
import kd.ssc.task.dis.OrgSetUserGroupPojo;
import kd.ssc.task.disRebuild.pojo.DisRequestCtx;
import kd.ssc.task.disRebuild.service.MatchRuleResult;
import kd.ssc.task.disRebuild.service.MatchRuleService;
import kd.ssc.task.disRebuild.util.ResultBuildUtil;
import kd.ssc.task.disRebuild.util.RobertUserGroupUtil;

public class GroupMatchRuleServiceImpl implements MatchRuleService {


    /**
     * Request context shared by match and isReturnByRobert; it is null until setRequestCtx runs.
     */
    private DisRequestCtx ctx;

    @Override
    public MatchRuleResult match(long taskId, MatchRuleResult result) {
        // The result starts as failed, so only a branch that explicitly sets success can produce a
        // match.
        result.setSuccess(false);
        long ruleId = getRequestCtx().getCurrentRuleId();
        assert ruleId != 0L;
        CusDisrulePojo cusDisrulePojo = getRequestCtx().getRuleInfos().get(ruleId);

        List<OrgSetUserGroupPojo> orgSetUserGroupPojoList = cusDisrulePojo.getOrgSetUserGroupPojoList();

        long groupId = getRequestCtx().getUsergroupId();
        assert groupId != 0L;

        OrgSetUserGroupPojo curPojo = null;
        // Takes the first org-set entry of the rule whose group equals the context's group. If
        // none matches, curPojo stays null and the check below dereferences it unless assertions
        // are enabled.
        for (OrgSetUserGroupPojo pojo : orgSetUserGroupPojoList) {

            if (groupId == pojo.getGroup()) {
                curPojo = pojo;
                break;
            }
        }
        assert curPojo != null;
        DynamicObject task = getRequestCtx().getDisTask();
        long taskOrg = task.getLong("orgid.id");

        // Detail JSON for this rule and group; the matched/message puts below write into it, so
        // they show up in the result's detail.
        JSONObject g_detail = ResultBuildUtil.getOrDefault_g_detail(result.getDetail(), ruleId, groupId);

        // Both conditions are required: an enabled entry whose org set lacks the task org fails,
        // and so does a disabled entry that contains it.
        if (curPojo.getOrgSet().contains(taskOrg) && curPojo.isEnable()) {

            // Only robot groups get the quality-task and return-history checks; a non-robot group
            // matches on the org check alone.
            if (RobertUserGroupUtil.isRobort(getRequestCtx().getSscid(), groupId)) {

                boolean isQuailtyTask = getRequestCtx().getQualityTaskIds().contains(taskId);
                if (isQuailtyTask) {
                    g_detail.put("matched", false);
                    g_detail.put("message", ResManager.loadKDString("质检任务不能分配到机器人组。", "GroupMatchRuleServiceImpl_0", "ssc-task-formplugin"));
                    result.setSuccess(false);
                } else {

                    if (!isReturnByRobert(task, groupId)) {
                        g_detail.put("matched", false);
                        g_detail.put("message", ResManager.loadKDString("自动审批打回的任务不能分配到机器人组。", "GroupMatchRuleServiceImpl_1", "ssc-task-formplugin"));
                        result.setSuccess(false);
                    } else {
                        g_detail.put("matched", true);
                        result.setSuccess(true);
                    }

                }

            } else {
                g_detail.put("matched", true);
                result.setSuccess(true);
            }

        } else {
            g_detail.put("matched", false);
            g_detail.put("message", ResManager.loadKDString("组织匹配失败", "GroupMatchRuleServiceImpl_2", "ssc-task-formplugin"));
            result.setSuccess(false);
        }

        if (result.isSuccess()) {
            result.setMatchRuleId(ruleId);
            result.setMatchGroupId(groupId);

            // The map is created lazily with capacity 1 and shared across calls through the
            // result. For example, rule 10 matched first by group 3 and then by group 5 gives {10:
            // [3, 5]}. Calling again with the same pair appends a duplicate.
            Map<Long, List<Long>> matchedRuleAndGroups = result.getMatchedRuleAndGroups();

            if (matchedRuleAndGroups == null) {
                matchedRuleAndGroups = new HashMap<>(1);
                result.setMatchedRuleAndGroups(matchedRuleAndGroups);
            }

            List<Long> groupIds = matchedRuleAndGroups.computeIfAbsent(ruleId, k -> new ArrayList<>());
            groupIds.add(groupId);

        }
        return result;
    }

    /**
     * Looks up the first return record with the task's bill id and task type, and returns true
     * when there is none. If the historical handler was a robot, the decision goes to
     * checkRedistribution with the recorded person, group and auto-process result. Otherwise it
     * uses checkRedistributionByLocalNode with the candidate group's robot configuration, which is
     * null when the map is absent or has no entry for groupId.
     */
    private boolean isReturnByRobert(DynamicObject task, long groupId) {

        List<BillNumPersonPOJO> returnPersonList = getRequestCtx().getReturnMatchRulePojos();

        boolean isReturn = true;
        long hisGroupId = -1;
        long hisPersonId = -1;
        String autoProcessResult = "";
        boolean hasHistory = false;
        for (BillNumPersonPOJO pojo : returnPersonList) {
            // The bill id is compared with equals against the raw task value, so a record only
            // matches when both values have the same type and content.
            if (pojo.getBillId().equals(task.get("billid")) && pojo.getTaskTypeId() == task.getLong("tasktypeid.id")) {
                hasHistory = true;
                hisGroupId = pojo.getUsergroup();
                hisPersonId = pojo.getPerson();
                autoProcessResult = pojo.getAutoProcessResult();
                break;
            }
        }

        if (hasHistory) {

            if (RobertUserGroupUtil.isRobort(getRequestCtx().getSscid(), hisGroupId, hisPersonId)) {
                isReturn = RobertUserGroupUtil.checkRedistribution(true, hisPersonId, hisGroupId, autoProcessResult);
            } else {
                // Reads the field directly; this is the same object getRequestCtx returns.
                Map<Long, DynamicObject> robertGroupMap = ctx.getRobertGroupMap();
                DynamicObject robertGroup = null;
                if (robertGroupMap != null) {
                    robertGroup = robertGroupMap.get(groupId);
                }
                isReturn = RobertUserGroupUtil.checkRedistributionByLocalNode(false, autoProcessResult, robertGroup);
            }
        }

        return isReturn;

    }

    @Override
    public DisRequestCtx getRequestCtx() {
        return ctx;
    }

    @Override
    public void setRequestCtx(DisRequestCtx ctx) {
        this.ctx = ctx;
    }
}

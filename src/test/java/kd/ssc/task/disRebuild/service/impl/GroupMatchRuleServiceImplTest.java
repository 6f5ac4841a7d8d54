/*
 * Checks GroupMatchRuleServiceImpl's single-group match on a manual distribution context. A group
 * covering the task's org matches. A robot group is refused for a task returned by auto approval
 * or listed as a quality task. The detail records, per rule and group, why a match failed.
 */
package kd.ssc.task.disRebuild.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.task.disRebuild.engine.DistributionTest;
import kd.ssc.task.disRebuild.pojo.DisRequestCtx;
import kd.ssc.task.disRebuild.service.MatchRuleResult;
import kd.ssc.task.disRebuild.util.DisRequestCtxConstructUtil;
import stub.Host;

public class GroupMatchRuleServiceImplTest {
    /** The engine fixture plus robot group 51 (member 201) in rule 60 for org 20. */
    static DisRequestCtx ctx(long taskId) {
        // The first replace closes group 50 and adds robot group 51 with member 201, and the
        // second adds group 51 to rule 60 for org 20. History row 80 marks bill 71 with auto
        // process result 0 under group 50.
        Host.start("{\"plugin\":\"kd.ssc.task.disRebuild.engine.Distribution\",\"rows\":{"
                + DistributionTest.ROWS.replace("}]}],\"task_disrule\"", "}]},{\"id\":51,\"number\":\"R\",\"createorg\":10,"
                        + "\"isrobots\":true,\"entryentity\":[{\"userfield\":201}]}],\"task_disrule\"")
                        .replace("\"orgrange\":[{\"fbasedataid\":20}]}", "\"orgrange\":[{\"fbasedataid\":20}]},{\"usergroup\":51,\"orgrange\":[{\"fbasedataid\":20}]}")
                + "\"task_task\":[" + DistributionTest.task(71, 20, "0", "9", 0) + "," + DistributionTest.task(72, 21, "0", "9", 0) + "],"
                + "\"task_taskhistory\":[{\"id\":80,\"billid\":\"71\",\"tasktypeid\":30,\"usergroup\":50,\"personid\":102,\"autoprocessresult\":\"0\"}]}}");
        return DisRequestCtxConstructUtil.constructDisRequestCtx4ManualDis(taskId,
                BusinessDataServiceHelper.load("task_disrule", "id,number,ssccenter,tasktype,entryentity,entryentity1", null));
    }

    static MatchRuleResult match(DisRequestCtx ctx, long taskId, long group) {
        // Each call builds a new service with the rule and group set on the shared context, so
        // later matches see changes made to that context.
        ctx.setCurrentRuleId(60L);
        ctx.setUsergroupId(group);
        GroupMatchRuleServiceImpl service = new GroupMatchRuleServiceImpl();
        service.setRequestCtx(ctx);
        return service.match(taskId, new MatchRuleResult());
    }

    @Test
    public void ds08_groupMustCoverOrgRobotRefusesReturnedOrQualityTasks() {
        DisRequestCtx ctx = ctx(71L);
        MatchRuleResult r = match(ctx, 71L, 50L);
        assertTrue(r.isSuccess() && r.getMatchGroupId() == 50L && r.getMatchedRuleAndGroups().get(60L).contains(50L));
        r = match(ctx, 71L, 51L);
        assertTrue(r.getDetail().toJSONString(), !r.isSuccess() && r.getDetail().toJSONString().contains("自动审批打回的任务不能分配到机器人组。"));
        // Adding 71 to the quality ids turns the refusal into the quality task message.
        ctx.getQualityTaskIds().add(71L);
        assertTrue(match(ctx, 71L, 51L).getDetail().toJSONString().contains("质检任务不能分配到机器人组。"));
        ctx = ctx(72L);
        r = match(ctx, 72L, 50L);
        // Task 72 is in org 21, outside rule 60's range, so group 50 fails with the org match
        // message.
        assertEquals("{\"60\":{\"50\":{\"matched\":false,\"message\":\"组织匹配失败\"}}}", r.getDetail().toJSONString());
    }
}

/*
 * Checks the returned-task match rule through a fresh service built by match, which hands it the
 * request context before calling match with an empty result. The fixture comes from the group-rule
 * test's ctx helper. Under auto distribution, task 71 goes to person 102 in group 50 with rule id
 * -1. The same task under manual pickup does not match, and neither does task 72 under auto
 * distribution.
 */
package kd.ssc.task.disRebuild.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;
import kd.ssc.task.disRebuild.pojo.DisRequestCtx;
import kd.ssc.task.disRebuild.service.MatchRuleResult;

public class TaskReturnMatchRuleServiceImplTest {
    static MatchRuleResult match(DisRequestCtx ctx, long taskId) {
        TaskReturnMatchRuleServiceImpl service = new TaskReturnMatchRuleServiceImpl();
        // The context must be set before match, because the outcome for the same task changes with
        // the context's distribution type alone.
        service.setRequestCtx(ctx);
        return service.match(taskId, new MatchRuleResult());
    }

    @Test
    public void ds09_returnedTaskGoesToFormerHandler() {
        DisRequestCtx ctx = GroupMatchRuleServiceImplTest.ctx(71L);
        ctx.setDisType(DisTypeEnum.AUTO_DIS);
        MatchRuleResult r = match(ctx, 71L);
        assertTrue(r.isSuccess() && r.getMatchPersonId() == 102L && r.getMatchGroupId() == 50L && r.getMatchRuleId() == -1L);
        assertEquals("匹配成功：分配给原审核人审单。", r.getMessage());
        ctx.setDisType(DisTypeEnum.MANUAL_GET);
        assertTrue(!match(ctx, 71L).isSuccess());
        ctx = GroupMatchRuleServiceImplTest.ctx(72L);
        ctx.setDisType(DisTypeEnum.AUTO_DIS);
        assertTrue(!match(ctx, 72L).isSuccess());
    }
}

/*
 * Matching contract: an implementation reads its injected DisRequestCtx and records the outcome
 * for one task in the given result.
 */
package kd.ssc.task.disRebuild.service;

import kd.ssc.task.disRebuild.pojo.DisRequestCtx;

/**
 * 分配规则匹配服务：在分配上下文中判断任务是否匹配，并把结果写入result
 */
public interface MatchRuleService {

    MatchRuleResult match(long taskId, MatchRuleResult result);

    DisRequestCtx getRequestCtx();

    void setRequestCtx(DisRequestCtx ctx);
}

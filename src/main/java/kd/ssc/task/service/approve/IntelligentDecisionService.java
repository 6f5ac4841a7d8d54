/*
 * Declares one analysis call that checks a bill for a task against a list of data-insight scheme
 * identifiers and returns a DecisionResult.
 */
package kd.ssc.task.service.approve;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.ssc.task.dto.approve.DecisionResult;

/**
 * 智能审核：按数据洞察方案分析单据
 */
public interface IntelligentDecisionService {

    DecisionResult decisionAnalysis(Long taskId, Object context, DynamicObject bill, List<String> idiSchemaList);
}

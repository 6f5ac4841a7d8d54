/*
 * Runs the data-insight schemes on a bill through a remote service and maps the reply map into a
 * DecisionResult. A missing reply or any exception becomes a failed result with an error text, so
 * callers get a result object in every case.
 */
package kd.ssc.task.service.approve.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.ssc.task.dto.approve.DecisionResult;
import kd.ssc.task.service.approve.IntelligentDecisionService;

/**
 * 调用数据洞察服务（IDISchemaResultQueryService）按方案分析单据；服务无结果或出错时不通过
 */
public class IntelligentDecisionServiceImpl implements IntelligentDecisionService {

    private static final Log log = LogFactory.getLog(IntelligentDecisionServiceImpl.class);

    @Override
    public DecisionResult decisionAnalysis(Long taskId, Object context, DynamicObject bill, List<String> idiSchemaList) {
        DecisionResult result = new DecisionResult();
        try {
            // Arguments go positionally as task id, bill and scheme list; the reply is read as a
            // map with "success" and "errorInfo" keys.
            Map<String, Object> answer = (Map<String, Object>) DispatchServiceHelper.invokeBizService("data", "idi",
                    "IDISchemaResultQueryService", "executeSchemas", new Object[]{taskId, bill, idiSchemaList});
            if (answer == null) {
                result.setSucess(false);
                result.setErrorInfo("no analysis result");
                return result;
            }
            // The value goes through String.valueOf, so Boolean true or the text "true" in any
            // case passes, while a missing key becomes "null" and fails.
            result.setSucess(Boolean.parseBoolean(String.valueOf(answer.get("success"))));
            Object errorInfo = answer.get("errorInfo");
            result.setErrorInfo(errorInfo == null ? null : errorInfo.toString());
        } catch (Exception e) {
            log.error("decisionAnalysis error, taskId = " + taskId, e);
            result.setSucess(false);
            result.setErrorInfo(e.getMessage());
        }
        return result;
    }
}

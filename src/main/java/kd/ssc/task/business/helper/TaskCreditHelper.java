/*
 * Records approval credit for a finished task. It writes one break-rule row per violated rule, one
 * credit record for a pass with flaws or a failure, or workflow variables when the flow node
 * handles credit. All of these read the JSON id text that TaskApproveService stores under
 * subscorerule and withdrawalids. Each record is stamped with the current user and time.
 */
package kd.ssc.task.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/**
 * 审批信用：审批通过但有瑕疵（违规项 subscorerule）与审批不通过（打回原因 withdrawalids）的记录
 */
public class TaskCreditHelper {

    /**
     * 审批通过但有瑕疵
     */
    public static final String PASSED_BUT_FLAWED = "1";

    /**
     * 审批不通过
     */
    public static final String APPROVAL_FAILED = "2";

    /**
     * 记录历史任务选中的违规项
     */
    public static void saveBreakRuleRecord(Long historyTaskId, Map<String, String> map) {
        List<DynamicObject> records = new ArrayList<>();
        // One record is created per parsed rule id; for example, "[7,9]" gives two rows, and
        // missing or blank text gives none.
        for (Long ruleId : parseIds(map.get("subscorerule"))) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("task_breakrulerecord");
            record.set("taskhistoryid", historyTaskId);
            record.set("subscorerule", ruleId);
            record.set("operatorid", RequestContext.get().getCurrUserId());
            record.set("createtime", new Date());
            records.add(record);
        }
        // With no ids, an empty array is passed to save.
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }

    public static void passedButFlawed(Map<String, String> map, Long historyTaskId) {
        // The raw JSON text is stored in creditids, not parsed ids.
        saveCreditRecord(historyTaskId, PASSED_BUT_FLAWED, map.get("subscorerule"));
    }

    public static void approvalFailed(Map<String, String> map, Long historyTaskId) {
        saveCreditRecord(historyTaskId, APPROVAL_FAILED, map.get("withdrawalids"));
    }

    /**
     * 流程节点开启信用控制时，信用信息写入流程变量，由流程处理加减分
     */
    public static void updateWfVariableByTaskId(String operationKey, Map<String, String> map, DynamicObject taskHistoryDo,
                                                DynamicObject wfHisTask) {
        Map<String, Object> variables = new HashMap<>(4);
        variables.put("ssc_credit_operation", operationKey);
        variables.put("ssc_credit_taskhistoryid", taskHistoryDo.getLong("id"));
        // The key bar_pass sends the violated rules; any other key sends the withdrawal reasons.
        // Both are JSON text and may be null.
        variables.put("ssc_credit_ids", "bar_pass".equals(operationKey) ? map.get("subscorerule") : map.get("withdrawalids"));
        // The variables are set on the process instance that the given workflow history task
        // belongs to.
        WorkflowServiceHelper.setVariables(wfHisTask.getLong("processinstanceid"), variables);
    }

    private static void saveCreditRecord(Long historyTaskId, String creditType, String idsJson) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("task_creditrecord");
        record.set("taskhistoryid", historyTaskId);
        record.set("credittype", creditType);
        record.set("creditids", idsJson);
        record.set("operatorid", RequestContext.get().getCurrUserId());
        record.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    private static List<Long> parseIds(String idsJson) {
        List<Long> ids = new ArrayList<>();
        if (idsJson != null && !idsJson.trim().isEmpty()) {
            for (Object id : JSON.parseArray(idsJson)) {
                // Each element is converted through its string form, so both numbers and numeric
                // strings work. A non-numeric element throws NumberFormatException.
                ids.add(Long.valueOf(String.valueOf(id)));
            }
        }
        return ids;
    }

    /**
     * 在途任务的信用相关信息（工作流任务、共享中心、单据），不存在时为null
     */
    public static DynamicObject getTaskInfo(long taskId) {
        // Selects only the fields that credit handling reads; a missing task gives null.
        return kd.bos.servicehelper.QueryServiceHelper.queryOne("task_task", "id,assignid,sscid,billid,billtype",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", taskId)});
    }
}

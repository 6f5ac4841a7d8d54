/*
 * Handles a submit from the approval page. It first loads the task by taskId, then branches on the
 * operation code. Codes "1" and "2" are turned into a flat string parameter map and passed to
 * TaskApproveHelper.doApproveOperation with the pass or not-pass key, and its result is returned
 * unchanged. Codes "3" and "4" only change the task state and write a task_statechange record in
 * the same save. A missing task or any other code yields a failure result from
 * TaskApproveFailureHelper.
 */
package kd.ssc.task.approveRebuild;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.approveRebuild.helper.TaskApproveFailureHelper;
import kd.ssc.task.approveRebuild.helper.TaskApproveHelper;
import kd.ssc.task.approveRebuild.helper.TaskApproveSuccessHelper;

/**
 * 作业中心审批提交（重构）：1通过、2不通过走审批流程，3挂起、4重新扫描只变更任务状态
 */
public class TaskApproveService {

    /**
     * Operation keys for doApproveOperation; TaskCreditHelper.updateWfVariableByTaskId compares
     * against the same "bar_pass" text to decide which credit ids it sends.
     */
    private static final String BAR_PASS = "bar_pass";

    private static final String BAR_NOT_PASS = "bd_nopass";

    /**
     * @param paramMap 审批页面的提交参数（taskId、operation、opinion、curDecisionItem 等）
     * @return success 为 "true"/"false" 的结果，失败时带 errCode、msg、msgType
     */
    public Map<String, Object> taskApproveSubmit(Map<String, Object> paramMap) {
        // The casts require taskId to be a Long and operation a String in the map; any other type
        // throws ClassCastException.
        Long taskId = (Long) paramMap.get("taskId");
        String operation = (String) paramMap.get("operation");
        DynamicObject task = TaskApproveHelper.getTaskDo(taskId);
        // The task lookup runs before the operation is checked, so an unknown operation on a
        // missing task reports the missing task.
        if (task == null) {
            return TaskApproveFailureHelper.getFailureResult(String.format(ResManager.loadKDString(
                    "没有查询到ID为“%1$s”的任务。", "TaskApproveSuccessHelper_0", "ssc-task-formplugin"), taskId));
        }
        if ("1".equals(operation) || "2".equals(operation)) {
            String key = "1".equals(operation) ? BAR_PASS : BAR_NOT_PASS;
            // billData, view, model and subView are passed through unchecked and are null if the
            // page did not send them.
            return TaskApproveHelper.doApproveOperation(key, toApproveMap(paramMap, task),
                    (DynamicObject) paramMap.get("billData"), (IFormView) paramMap.get("view"),
                    (IDataModel) paramMap.get("model"), (IFormView) paramMap.get("subView"));
        }
        if ("3".equals(operation)) {
            // Pause: the state becomes PAUSE, the reason is stored as pendingopinion, and the
            // change record gets operation code "3".
            changeState(task, TaskStateEnum.PAUSE, "3", (String) paramMap.get("reason"), paramMap);
        } else if ("4".equals(operation)) {
            // Rescan: the page operation is "4" but the change record uses operation code "5"; the
            // opinion comes from rescanOpinion and is stored as rescanopinion.
            changeState(task, TaskStateEnum.RESCAN, "5", (String) paramMap.get("rescanOpinion"), paramMap);
        } else {
            return TaskApproveFailureHelper.getFailureResult(String.format(ResManager.loadKDString(
                    "不支持的审批操作“%1$s”。", "TaskApproveService_0", "ssc-task-formplugin"), operation));
        }
        // Pause and rescan succeed with an empty data map; save errors are not caught here and
        // propagate to the caller.
        return TaskApproveSuccessHelper.getSuccessResult(new HashMap<>(1));
    }

    /**
     * 审批流程（TaskApproveHelper.doApproveOperation）使用的参数
     */
    private Map<String, String> toApproveMap(Map<String, Object> paramMap, DynamicObject task) {
        // Builds a map of strings only. Task fields come from the loaded task, page values are
        // copied only when present, and list-like values are serialized to JSON text.
        Map<String, String> map = new HashMap<>(32);
        // billtype.id is read once and used both as billtypeid and to look up erpNumber.
        Long billTypeId = task.getLong("billtype.id");
        map.put("sscId", task.getString("sscid"));
        map.put("taskID", task.getString("id"));
        map.put("billTypeKey", task.getString("billtype.bindbill.number"));
        map.put("billid", task.getString("billid"));
        map.put("billtypeid", String.valueOf(billTypeId));
        map.put("tasktypeid", task.getString("tasktypeid.id"));
        // personid goes through getLong and String.valueOf, so it is always a numeric string,
        // unlike the getString fields around it.
        map.put("personid", String.valueOf(task.getLong("personid.id")));
        map.put("state", task.getString("state"));
        map.put("erpNumber", TaskApproveHelper.getErpNumber(billTypeId));
        map.put("operation", (String) paramMap.get("operation"));
        Object curDecisionItem = paramMap.get("curDecisionItem");
        // A missing curDecisionItem becomes "0", so decisionitemid is always present, unlike the
        // optional keys that follow.
        map.put("decisionitemid", curDecisionItem == null ? "0" : curDecisionItem.toString());
        putString(map, "decisionitem", paramMap.get("decisionItem"));
        putString(map, "opinion", paramMap.get("opinion"));
        putString(map, "innermsg", paramMap.get("innerMsg"));
        putString(map, "withdrawal", paramMap.get("withdrawal"));
        putString(map, "nodeItemId", paramMap.get("nodeItemId"));
        putString(map, "origin", paramMap.get("origin"));
        putString(map, "subPageId", paramMap.get("subPageId"));
        putString(map, "appId", paramMap.get("appId"));
        putString(map, "billOpr", paramMap.get("billOpr"));
        putString(map, "billOpKey", paramMap.get("billOpKey"));
        putString(map, "ignoreWarn", paramMap.get("ignoreWarn"));
        putString(map, "ignoreIdIConfirm", paramMap.get("ignoreIdIConfirm"));
        putString(map, "questionReply", paramMap.get("questionReply"));
        // The page's currentPersonId is stored under the key operatorId.
        putString(map, "operatorId", paramMap.get("currentPersonId"));
        // These three are stored as JSON text; for example, a list [101, 102] becomes "[101,102]".
        // TaskCreditHelper later parses subscorerule as an id array and stores withdrawalids as
        // is.
        putJson(map, "withdrawalids", paramMap.get("withdrawalIdList"));
        putJson(map, "subscorerule", paramMap.get("subScoreRuleList"));
        putJson(map, "attachment", paramMap.get("attachment"));
        return map;
    }

    /**
     * A null value leaves the key out instead of storing "null", so readers get null from map.get.
     */
    private static void putString(Map<String, String> map, String key, Object value) {
        if (value != null) {
            map.put(key, value.toString());
        }
    }

    private static void putJson(Map<String, String> map, String key, Object value) {
        if (value != null) {
            map.put(key, JSON.toJSONString(value));
        }
    }

    /**
     * 挂起、重新扫描：任务状态变更及其状态变更记录
     */
    private void changeState(DynamicObject taskDo, TaskStateEnum newState, String stateOperation, String opinion,
                             Map<String, Object> paramMap) {
        // The task is reloaded as a full task_task object so it can be changed and saved; taskDo
        // is only read for task type, bill type and bill id.
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskDo.getLong("id"), "task_task");
        // Read before the state is overwritten so the change record holds the transition, for
        // example the old state to PAUSE.
        String oldState = task.getString("state");
        task.set("state", newState.getValue());
        if (TaskStateEnum.PAUSE == newState) {
            task.set("pendingopinion", opinion);
        } else {
            task.set("rescanopinion", opinion);
        }
        DynamicObject stateChange = BusinessDataServiceHelper.newDynamicObject("task_statechange");
        stateChange.set("jobid", task.getLong("id"));
        stateChange.set("oldjobstate", oldState);
        stateChange.set("newjobstate", newState.getValue());
        stateChange.set("operation", stateOperation);
        stateChange.set("changetime", new Date());
        // The operator is the current request user, not the currentPersonId sent by the page.
        stateChange.set("operatorid", RequestContext.get().getCurrUserId());
        stateChange.set("tasktype", taskDo.getLong("tasktypeid.id"));
        stateChange.set("billtype", taskDo.getLong("billtype.id"));
        stateChange.set("billid", taskDo.getString("billid"));
        stateChange.set("message", opinion);
        Object innerMsg = paramMap.get("innerMsg");
        // innerMsg is taken from the raw page parameters and stored as text, or as null when
        // absent.
        stateChange.set("innermsg", innerMsg == null ? null : innerMsg.toString());
        // The task and its change record are saved in one call.
        SaveServiceHelper.save(new DynamicObject[]{task, stateChange});
    }
}

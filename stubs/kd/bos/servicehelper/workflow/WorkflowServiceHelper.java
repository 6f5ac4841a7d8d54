// Stand-in of the host platform's API (kd.bos.*), not the host: the workflow engine. Tasks and reject nodes come from the scenario's replies
// "WorkflowService.findTaskById" ({"id": {...task}}) and "WorkflowService.getRejectNodes" ([{itemId, name}]);
// none given: no task, no node, as with no workflow.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.task.TaskInfo;

public class WorkflowServiceHelper {
    public static TaskInfo findTaskById(Long taskId) {
        Map<String, Object> tasks = stub.Host.reply("WorkflowService.findTaskById", new Object[] {taskId});
        Object task = tasks == null ? null : tasks.get(String.valueOf(taskId));
        return task == null ? null : JSON.parseObject(JSON.toJSONString(task), TaskInfo.class);
    }

    public static List<WFRejectNodesModel> getRejectNodes(Long taskId, String decisionValue) {
        Object nodes = stub.Host.reply("WorkflowService.getRejectNodes", new Object[] {taskId, decisionValue});
        return nodes == null ? new ArrayList<>() : JSON.parseArray(JSON.toJSONString(nodes), WFRejectNodesModel.class);
    }

    /** Workflow tasks completed in this run: "assignId user decision opinion". */
    public static final List<String> COMPLETED = new ArrayList<>();

    /**
     * Completes a workflow task. The scenario's reply "WorkflowService.completeTask" ({"error": msg})
     * makes the engine refuse; none given: the task is completed.
     */
    public static void completeTask(Long assignId, Long userId, String decisionValue, String opinion, Map<String, Object> variables) {
        // The variables argument is ignored and no engine acts here: the task only lands in
        // COMPLETED, unlike the platform, which completes it in the workflow engine.
        Map<String, Object> reply = stub.Host.reply("WorkflowService.completeTask", new Object[] {assignId});
        if (reply != null && reply.get("error") != null) {
            throw new kd.bos.exception.KDBizException(String.valueOf(reply.get("error")));
        }
        COMPLETED.add(assignId + " " + userId + " " + decisionValue + " " + opinion);
        stub.Host.shown(null, "workflow task completed " + COMPLETED.get(COMPLETED.size() - 1));
    }

    /**
     * A process node's credit-control switch, from the scenario's reply "WorkflowService.getNodeCreditControl"
     * ({"processDefinitionId_taskDefinitionKey": true|false}); not set: null.
     */
    public static Boolean getNodeCreditControl(Long processDefinitionId, String taskDefinitionKey) {
        Map<String, Object> nodes = stub.Host.reply("WorkflowService.getNodeCreditControl", new Object[] {processDefinitionId, taskDefinitionKey});
        Object v = nodes == null ? null : nodes.get(processDefinitionId + "_" + taskDefinitionKey);
        return v == null ? null : Boolean.valueOf(String.valueOf(v));
    }

    /** Process variables set in this run: "processInstanceId {variables}". */
    public static final List<String> VARIABLES = new ArrayList<>();

    /**
     * Records the variables only; no process instance changes in this stub, unlike the platform's
     * engine, which stores them on the instance.
     */
    public static void setVariables(Long processInstanceId, Map<String, Object> variables) {
        VARIABLES.add(processInstanceId + " " + variables);
        stub.Host.shown(null, "workflow variables " + processInstanceId + " " + variables);
    }

    /** Workflow tasks handed to another participant in this run: "assignId userId message". */
    public static final List<String> TRANSFERRED = new ArrayList<>();

    /**
     * Records the handover only; the task keeps its participant in this stub, unlike the platform,
     * which passes it to the given user.
     */
    public static void transferTask(Long assignId, Long userId, String message) {
        TRANSFERRED.add(assignId + " " + userId + " " + message);
        stub.Host.shown(null, "workflow task transferred " + assignId + " " + userId + " " + message);
    }

    /**
     * Records a line only; no flowchart page opens on the form in this stub, unlike the platform's
     * helper, which shows the process chart.
     */
    public static void viewFlowchart(String pageId, Object businessKey) {
        stub.Host.shown(null, "flowchart " + pageId + " " + businessKey);
    }

    /** A bill's approval records, from the scenario's reply "WorkflowService.getAllApprovalRecord" ([{children: [...]}]). */
    public static List<kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup> getAllApprovalRecord(String businessKey) {
        Object groups = stub.Host.reply("WorkflowService.getAllApprovalRecord", new Object[] {businessKey});
        List<kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup> list = new ArrayList<>();
        if (groups == null) {
            return list;
        }
        for (Object g : (List<?>) groups) {
            kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordGroup group =
                    new kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordGroup();
            List<kd.bos.workflow.component.approvalrecord.IApprovalRecordItem> items = new ArrayList<>();
            Object children = ((Map<?, ?>) g).get("children");
            if (children != null) {
                items.addAll(JSON.parseArray(JSON.toJSONString(children),
                        kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem.class));
            }
            group.setChildren(items);
            list.add(group);
        }
        return list;
    }
}

/*
 * Finds out whether credit control is switched on for the workflow node a task sits at. A pending
 * task goes through the live workflow task found by its assignid. A finished task goes through its
 * task_taskhistory row and then the handled task in wf_hitaskinst. Both paths end in
 * isOpenCreditControl with the node key and the process definition id. Any missing link returns
 * null, which is the same value as a node without the setting.
 */
package kd.ssc.task.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/**
 * 工作流节点的信用控制
 */
public class WorkFlowCreditHelper {

    /**
     * 已处理的工作流任务，不存在时为null
     */
    public static DynamicObject getWfHiTaskInst(Long assignId) {
        return QueryServiceHelper.queryOne("wf_hitaskinst",
                "id,processdefinitionid,processinstanceid,taskdefinitionkey",
                new QFilter[]{new QFilter("id", "=", assignId)});
    }

    /**
     * 流程节点的信用控制开关：true 开启（更新流程变量），false 关闭，null 节点未设置（直接按任务加减分）
     */
    public static Boolean isOpenCreditControl(String taskDefinitionKey, Long processDefinitionId) {
        return WorkflowServiceHelper.getNodeCreditControl(processDefinitionId, taskDefinitionKey);
    }

    /**
     * 在途任务所在流程节点的信用控制开关；任务或其工作流任务不存在时为null
     */
    public static Boolean isOpenCreditControlByTaskId(DynamicObject taskInfo) {
        // An assignid of 0 means the task has no workflow task, so the lookup is skipped.
        if (taskInfo == null || taskInfo.getLong("assignid") == 0L) {
            return null;
        }
        kd.bos.workflow.engine.task.TaskInfo wfTask = WorkflowServiceHelper.findTaskById(taskInfo.getLong("assignid"));
        if (wfTask == null) {
            return null;
        }
        return isOpenCreditControl(wfTask.getTaskDefinitionKey(), wfTask.getProcessDefinitionId());
    }

    /**
     * 已完成任务（源任务id）所在流程节点的信用控制开关；历史任务或已处理的工作流任务不存在时为null
     */
    public static Boolean isOpenCreditControlByHisTask(long taskId) {
        DynamicObject hisTask = QueryServiceHelper.queryOne("task_taskhistory", "assignid",
                new QFilter[]{new QFilter("sourcetaskid", "=", taskId)});
        // A missing history row short-circuits to null, so the one null check below covers both
        // queries.
        DynamicObject wfTask = hisTask == null ? null : getWfHiTaskInst(hisTask.getLong("assignid"));
        if (wfTask == null) {
            return null;
        }
        return isOpenCreditControl(wfTask.getString("taskdefinitionkey"), wfTask.getLong("processdefinitionid"));
    }
}

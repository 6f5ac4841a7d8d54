/*
 * Connects tasks generated by the workflow engine to the task facade. Approval completes the
 * workflow task whose id is stored in the task's assignid, acting as the current user. The two URL
 * builders look up the bound form or the workflow task for either a live task or a history task.
 * They add the erp number given at construction to the URL.
 */
package kd.ssc.task.face.impl;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.ssc.task.face.TaskFacade;

/**
 * 工作流生成的任务：审批即提交任务关联的工作流任务（assignid）
 */
public class WorkflowTaskFacade implements TaskFacade {

    private static final Log log = LogFactory.getLog(WorkflowTaskFacade.class);

    /**
     * Added to every URL built here and written to the log when approval cannot proceed.
     */
    private final String erpNumber;

    public WorkflowTaskFacade(String erpNumber) {
        this.erpNumber = erpNumber;
    }

    @Override
    public boolean approve(Long taskId, boolean isPass, String message, int decision, String decisionValue,
                           Map<String, Object> paramMap) {
        // The task is looked up by id; a task with no workflow link has assignid 0.
        DynamicObject task = QueryServiceHelper.queryOne("task_task", "id,assignid",
                new QFilter[]{new QFilter("id", "=", taskId)});
        // 没有关联的工作流任务时无法审批
        if (task == null || task.getLong("assignid") == 0L) {
            log.info("WorkflowTaskFacade.approve: no workflow task, taskId = {}, erpNumber = {}", taskId, erpNumber);
            return false;
        }
        // The decision value and message go to the workflow, and paramMap is passed through as is.
        WorkflowServiceHelper.completeTask(task.getLong("assignid"), RequestContext.get().getCurrUserId(),
                decisionValue, message, paramMap);
        return true;
    }

    /**
     * 单据页面：任务单据绑定的表单，按单据 id 打开
     */
    @Override
    public String getEmbedViewUrl(String billId, String taskId, boolean isHis) {
        // History rows are found by sourcetaskid, the id of the live task they came from; taskId
        // must be a decimal string, because Long.valueOf throws otherwise.
        DynamicObject task = QueryServiceHelper.queryOne(isHis ? "task_taskhistory" : "task_task", "billtype.bindform.number",
                new QFilter[]{new QFilter(isHis ? "sourcetaskid" : "id", "=", Long.valueOf(taskId))});
        String formId = task == null ? null : task.getString("billtype.bindform.number");
        return kd.bos.url.UrlService.getDomainContextUrl() + "/index.html?formId=" + formId + "&pkId=" + billId
                + "&erp=" + erpNumber;
    }

    /**
     * 流程图页面：任务关联的工作流任务
     */
    @Override
    public String getEmbedWFUrl(Long taskId, boolean isHis) {
        DynamicObject task = QueryServiceHelper.queryOne(isHis ? "task_taskhistory" : "task_task", "assignid",
                new QFilter[]{new QFilter(isHis ? "sourcetaskid" : "id", "=", taskId)});
        // When no task row is found, the taskId parameter is left empty.
        return kd.bos.url.UrlService.getDomainContextUrl() + "/index.html?formId=wf_flowchart&taskId="
                + (task == null ? "" : task.getString("assignid")) + "&erp=" + erpNumber;
    }
}

/*
 * Reads task_partaskinstnode by task id, either to find the instance that holds a task or to build
 * one ParTaskMessage per node row after the task is approved.
 */
package kd.ssc.task.partask.service.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.partask.ParTaskMessage;
import kd.ssc.task.partask.service.ParTaskNodeService;

/**
 * 专项流程实例节点（task_partaskinstnode）的查询
 */
public class ParTaskNodeServiceImpl implements ParTaskNodeService {

    /**
     * 任务所在的专项流程实例，不属于专项流程时为0
     */
    public long getInstIdByTaskId(long taskId) {
        DynamicObject node = QueryServiceHelper.queryOne("task_partaskinstnode", "instantid",
                new QFilter[]{new QFilter("taskid", "=", taskId)});
        // When no node row matches, the result is 0.
        return node == null ? 0L : node.getLong("instantid");
    }

    /**
     * 任务审批后需推进的专项流程节点消息；任务不属于专项流程时为null
     *
     * @param taskId     已审批的任务（源任务id）
     * @param workflowId 任务关联的工作流任务
     */
    public List<ParTaskMessage> getNextNodeMsg(long taskId, long workflowId) {
        DynamicObjectCollection nodes = QueryServiceHelper.query("task_partaskinstnode",
                "id,instantid", new QFilter[]{new QFilter("taskid", "=", taskId)});
        if (nodes.isEmpty()) {
            // Callers get null, not an empty list, when the task has no node, and must check for
            // it.
            return null;
        }
        List<ParTaskMessage> msgList = new ArrayList<>(nodes.size());
        for (DynamicObject node : nodes) {
            // Each node row becomes its own message, so a task in several nodes yields several
            // messages, all with the same taskId and workflowId.
            msgList.add(new ParTaskMessage(node.getLong("instantid"), node.getLong("id"), taskId, workflowId));
        }
        return msgList;
    }
}

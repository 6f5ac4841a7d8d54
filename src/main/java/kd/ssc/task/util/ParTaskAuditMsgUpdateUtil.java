/*
 * Writes handler data onto the parallel-task instance nodes linked to tasks. After distribution
 * each node gets its task's handler and the current time; after a return it is marked processed
 * with the current user and the message. The underscore variant only changes nodes and leaves
 * saving to the caller, so several can be saved in one batch.
 */
package kd.ssc.task.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 专项（并行）任务节点的审批信息：任务分配后把节点的处理人、接收时间改为任务的
 */
public class ParTaskAuditMsgUpdateUtil {

    /** 分配后更新任务所在节点并保存 */
    public static void updateNodeInfoAfterDisTask(DynamicObject task) {
        List<DynamicObject> tasks = new ArrayList<>(1);
        tasks.add(task);
        DynamicObject[] nodes = updateNodeInfoAfterDisTask_(tasks);
        if (nodes.length > 0) {
            SaveServiceHelper.save(nodes);
        }
    }

    /** 分配后更新任务所在的节点，返回改过的节点，由调用方保存 */
    public static DynamicObject[] updateNodeInfoAfterDisTask_(List<DynamicObject> tasks) {
        // Tasks are keyed by id, so a task listed twice counts once.
        Map<Long, DynamicObject> taskMap = new HashMap<>(tasks.size());
        for (DynamicObject task : tasks) {
            taskMap.put(task.getLong("id"), task);
        }
        // An empty list returns early without running the "in" query.
        if (taskMap.isEmpty()) {
            return new DynamicObject[0];
        }
        DynamicObject[] nodes = BusinessDataServiceHelper.load("task_partaskinstnode", "id,taskid,auditor,receivetime",
                new QFilter[] {new QFilter("taskid", "in", new ArrayList<>(taskMap.keySet()))});
        // One timestamp is shared by all nodes changed in this call.
        Date now = new Date();
        for (DynamicObject node : nodes) {
            DynamicObject task = taskMap.get(node.getLong("taskid"));
            // Every loaded node's taskid comes from the map keys, so the lookup finds its task.
            node.set("auditor", task.getLong("personid"));
            node.set("receivetime", now);
        }
        return nodes;
    }

    /**
     * 退回共享后更新任务所在节点：节点处理完（当前用户处理），记下审批意见
     */
    public static void updateNodeInfoAfterRtnBack(Long taskId, String auditMsg) {
        DynamicObject[] nodes = BusinessDataServiceHelper.load("task_partaskinstnode", "id,taskid,state,auditor,auditmsg",
                new QFilter[] {new QFilter("taskid", "=", taskId)});
        for (DynamicObject node : nodes) {
            node.set("state", kd.ssc.task.partask.enums.InstNodeEnum.PROCESSED.getValue());
            // The auditor is the user of the current request, not the task's handler.
            node.set("auditor", kd.bos.context.RequestContext.get().getCurrUserId());
            node.set("auditmsg", auditMsg);
        }
        if (nodes.length > 0) {
            SaveServiceHelper.save(nodes);
        }
    }
}

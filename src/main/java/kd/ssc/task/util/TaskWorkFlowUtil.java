/*
 * Keeps workflow tasks in step with task reassignment by transferring each linked workflow task to
 * the task's current handler.
 */
package kd.ssc.task.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/**
 * 任务与工作流的同步
 */
public class TaskWorkFlowUtil {

    /**
     * 任务分配（转交）后，把关联的工作流任务转给任务的新处理人，并带上处理消息；没有关联工作流任务的任务不处理
     *
     * @param tasks 任务（需含 assignid、personid）
     * @param msg   转交消息
     */
    public static void updatePersonAndMsgDisTask(DynamicObject[] tasks, String msg) {
        for (DynamicObject task : tasks) {
            long assignId = task.getLong("assignid");
            // The handler is read from personid_id and, when that is 0, from personid; tasks with
            // no assign id or no handler are skipped.
            long personId = task.getLong("personid_id");
            if (personId == 0L) {
                personId = task.getLong("personid");
            }
            if (assignId != 0L && personId != 0L) {
                WorkflowServiceHelper.transferTask(assignId, personId, msg);
            }
        }
    }
}

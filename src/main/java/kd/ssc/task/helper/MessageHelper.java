/*
 * Sends one message-center notice for each assigned task to that task's handler, built from the
 * task row's billnumber, subject and id.
 */
package kd.ssc.task.helper;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 任务消息：通知处理人有新分配的任务
 */
public class MessageHelper {

    /** One message per task with a handler: the task's subject and bill number, to the handler. */
    public static void sendMessage(DynamicObject[] tasks) {
        for (DynamicObject task : tasks) {
            long personId = task.getLong("personid");
            // A personid of 0 means the task has no handler, so no message is sent for it.
            if (personId == 0L) {
                continue;
            }
            MessageInfo message = new MessageInfo();
            message.setTitle(String.format(ResManager.loadKDString("您有新的共享任务：%s", "MessageHelper_0",
                    "ssc-task-formplugin"), task.getString("billnumber")));
            message.setContent(task.getString("subject"));
            // The entity number and bizDataId tie the message to the task_task record.
            message.setEntityNumber("task_task");
            message.setBizDataId(task.getLong("id"));
            message.setUserIds(Collections.singletonList(personId));
            MessageCenterServiceHelper.sendMessage(message);
        }
    }
}

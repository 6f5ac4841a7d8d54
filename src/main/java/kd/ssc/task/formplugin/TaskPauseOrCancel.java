/*
 * Moves a batch of task_task rows into the pause state, or back to the to-be-audited state. For
 * each task it writes one task_statechange row recording the old and new state, the operator, the
 * assigned person and the time. changeTaskState does all of this in one call.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.enums.TaskStateEnum;

/**
 * 任务暂挂 / 取消暂挂：改任务状态并记一条状态变更（操作 3 暂挂、4 取消暂挂）
 */
public class TaskPauseOrCancel {

    private static final String OP_PAUSE = "3";
    private static final String OP_CANCEL_PAUSE = "4";

    /**
     * 暂挂时任务改为暂挂状态，取消暂挂时改回待处理；extendMap 的 message、innermsg 记到状态变更上
     */
    public void changeTaskState(List<Long> taskIds, Map<String, Object> extendMap, boolean isPending) {
        // Ids with no matching row are skipped silently, since only loaded tasks are looped over.
        DynamicObject[] tasks = BusinessDataServiceHelper.load("task_task", "id,state,tasktypeid,billtype,billid,personid",
                new QFilter[] {new QFilter("id", "in", taskIds)});
        String newState = isPending ? TaskStateEnum.PAUSE.getValue() : TaskStateEnum.TO_BE_AUDIT.getValue();
        List<DynamicObject> changes = new ArrayList<>(tasks.length);
        // One timestamp is shared by every change row of the batch.
        Date now = new Date();
        for (DynamicObject task : tasks) {
            DynamicObject change = BusinessDataServiceHelper.newDynamicObject("task_statechange");
            change.set("jobid", task.getPkValue());
            // The old state must be read here, before the task's state is overwritten at the end
            // of the loop.
            change.set("oldjobstate", task.getString("state"));
            change.set("newjobstate", newState);
            change.set("operation", isPending ? OP_PAUSE : OP_CANCEL_PAUSE);
            change.set("changetime", now);
            change.set("operatorid", RequestContext.get().getCurrUserId());
            change.set("allocatedpersonid", task.getLong("personid"));
            change.set("tasktype", task.getLong("tasktypeid"));
            change.set("billtype", task.getLong("billtype"));
            change.set("billid", task.getString("billid"));
            // extendMap must not be null; a missing key stores null.
            change.set("message", extendMap.get("message"));
            change.set("innermsg", extendMap.get("innermsg"));
            changes.add(change);
            task.set("state", newState);
        }
        // Tasks are saved first and then the change rows, as two separate saves.
        SaveServiceHelper.save(tasks);
        SaveServiceHelper.save(changes.toArray(new DynamicObject[0]));
    }
}

/*
 * Writes a given auto-approval result into the autoprocessresult field of one task_task record and
 * saves the record.
 */
package kd.ssc.task.creditupdate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 保存任务的自动审批结果（AutoProcessResultEnum 的值）
 */
public class TaskAutoApproveResultHelper {

    public void saveAutoApproveResult(Long taskId, String autoProcessResult) {
        // Only id and the target field are loaded; an unknown task id leaves nothing to change,
        // and the method returns silently.
        DynamicObject task = BusinessDataServiceHelper.loadSingle("task_task", "id,autoprocessresult",
                new QFilter[]{new QFilter("id", "=", taskId)});
        if (task == null) {
            return;
        }
        task.set("autoprocessresult", autoProcessResult);
        SaveServiceHelper.save(new DynamicObject[]{task});
    }
}

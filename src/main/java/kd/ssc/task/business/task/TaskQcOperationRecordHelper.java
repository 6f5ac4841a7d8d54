/*
 * Writes quality check operation records to task_qcoperationrecord. buildOpRecordDo fills one
 * unsaved record with the task, operator, operation value, action object and the current time.
 * createOpRecord saves one such record, and createOpRecordByBatch builds one per task and saves
 * them all in a single call.
 */
package kd.ssc.task.business.task;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.enums.quality.QualityOperationEnum;

/**
 * 质检任务操作记录（task_qcoperationrecord）
 */
public class TaskQcOperationRecordHelper {

    /** 记录一次质检操作：任务、操作人、操作、操作对象（如分配到的质检人）和操作时间 */
    public static void createOpRecord(Long taskId, Long operatorId, QualityOperationEnum operation, Long actionObject) {
        SaveServiceHelper.save(new DynamicObject[] {buildOpRecordDo(taskId, operatorId, operation, actionObject)});
    }

    /** 构建一条质检操作记录（未保存） */
    public static DynamicObject buildOpRecordDo(Long taskId, Long operatorId, QualityOperationEnum operation, Long actionObject) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("task_qcoperationrecord");
        record.set("taskid", taskId);
        record.set("operatorid", operatorId);
        record.set("operation", operation.getValue());
        record.set("actionobject", actionObject);
        // The time is taken when the record is built, not when it is saved.
        record.set("operationtime", new Date());
        return record;
    }

    /** 为多个任务各记录一次同样的操作，操作对象为任务当前的处理人 */
    public static void createOpRecordByBatch(List<DynamicObject> tasks, Long operatorId, QualityOperationEnum operation) {
        DynamicObject[] records = new DynamicObject[tasks.size()];
        for (int i = 0; i < records.length; i++) {
            DynamicObject task = tasks.get(i);
            // personid may hold a loaded DynamicObject or a raw id, so the primary key is taken
            // from the object when there is one. A null person gives a null action object.
            Object person = task.get("personid");
            Long personId = person == null ? null
                    : DynamicObject.toLong(person instanceof DynamicObject ? ((DynamicObject) person).getPkValue() : person);
            records[i] = buildOpRecordDo(task.getLong("id"), operatorId, operation, personId);
        }
        SaveServiceHelper.save(records);
    }
}

/*
 * Builds unsaved hold records for quality check tasks in task_qcpendingrecord, with one reason
 * entry row per reason id. Saving is left to the caller.
 */
package kd.ssc.task.business.task;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.enums.quality.QcPendingRecordOperationEnum;

/**
 * 质检暂挂记录（task_qcpendingrecord）
 */
public final class TaskQcPendingRecordHelper {

    /**
     * Private, so this static helper is never instantiated.
     */
    private TaskQcPendingRecordHelper() {
    }

    /**
     * 构建一条暂挂记录（未保存）：任务、操作人、操作、时间、暂挂原因及说明
     */
    public static DynamicObject buildPendingRecordDyo(long taskId, long operatorId, QcPendingRecordOperationEnum operation,
                                                      List<Long> reasonIds, String opinion) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("task_qcpendingrecord");
        record.set("taskid", taskId);
        record.set("operatorid", operatorId);
        record.set("operation", operation.getValue());
        // The timestamp is taken at build time, not at save time.
        record.set("operationtime", new Date());
        record.set("opinion", opinion);
        DynamicObjectCollection reasons = record.getDynamicObjectCollection("reasonentry");
        // A null reason list leaves the entry empty. Duplicate ids each get their own row, in list
        // order.
        if (reasonIds != null) {
            for (Long reasonId : reasonIds) {
                reasons.addNew().set("reason", reasonId);
            }
        }
        return record;
    }
}

/*
 * Immutable value for one operation on a quality-check task, set wholly by the constructor; only
 * the operation text and its time can be read back.
 */
package kd.ssc.task.workcalendar.pojo;

import java.util.Date;

/**
 * 质检任务操作记录（task_qcoperationrecord）
 */
public class QualityTaskOpRecord {

    private final long taskId;

    private final long operatorId;

    private final String operation;

    private final long actionObject;

    private final Date operationTime;

    public QualityTaskOpRecord(long taskId, long operatorId, String operation, long actionObject, Date operationTime) {
        this.taskId = taskId;
        this.operatorId = operatorId;
        this.operation = operation;
        this.actionObject = actionObject;
        // The Date is kept by reference, so changing the caller's Date object later also changes
        // this record's time.
        this.operationTime = operationTime;
    }

    public String getOperation() {
        return operation;
    }

    public Date getOperationTime() {
        return operationTime;
    }
}

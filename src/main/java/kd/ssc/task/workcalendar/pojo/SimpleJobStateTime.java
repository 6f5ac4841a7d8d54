/*
 * Immutable record of one task state change: when it happened and the state before and after, both
 * as text codes, all fixed by the constructor and null if passed as null.
 */
package kd.ssc.task.workcalendar.pojo;

import java.sql.Timestamp;

/**
 * 任务的一次状态变化
 */
public class SimpleJobStateTime {

    private final Timestamp changeTime;

    private final String oldJobState;

    private final String newJobState;

    public SimpleJobStateTime(Timestamp changeTime, String oldJobState, String newJobState) {
        this.changeTime = changeTime;
        this.oldJobState = oldJobState;
        this.newJobState = newJobState;
    }

    public Timestamp getChangeTime() {
        return changeTime;
    }

    public String getOldJobState() {
        return oldJobState;
    }

    public String getNewJobState() {
        return newJobState;
    }
}

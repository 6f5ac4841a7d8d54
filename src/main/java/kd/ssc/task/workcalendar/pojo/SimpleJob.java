/*
 * Bundles the timestamps, limits and ids of one task that remaining-time calculation reads; with
 * no setters, values are fixed at construction. Each constructor fills a different subset, so
 * fields it does not take stay null for objects or 0 for ids, and readers must check for that
 * before use.
 */
package kd.ssc.task.workcalendar.pojo;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * 计算剩余时间用的任务信息
 */
public class SimpleJob {

    private Timestamp receiveTime;

    private Timestamp completeTime;

    private BigDecimal tipLimit;

    private BigDecimal taskduration;

    /** 最近一次优先级调整时间 */
    private Timestamp changeTime;

    private long shareCenterId;

    private long userGroupId;

    private long personId;

    private Timestamp firstreceiveTime;

    /**
     * Only the center id is set; every time and limit is null.
     */
    public SimpleJob(long shareCenterId) {
        this.shareCenterId = shareCenterId;
    }

    /**
     * Fills the first-receive time but leaves changeTime and completeTime null.
     */
    public SimpleJob(Timestamp receiveTime, BigDecimal tipLimit, BigDecimal taskduration, long shareCenterId,
            Timestamp firstreceiveTime) {
        this.receiveTime = receiveTime;
        this.tipLimit = tipLimit;
        this.taskduration = taskduration;
        this.shareCenterId = shareCenterId;
        this.firstreceiveTime = firstreceiveTime;
    }

    /**
     * Sets the priority change time but leaves firstreceiveTime and completeTime null.
     */
    public SimpleJob(Timestamp receiveTime, BigDecimal tipLimit, BigDecimal taskduration, Timestamp changeTime,
            long shareCenterId) {
        this.receiveTime = receiveTime;
        this.tipLimit = tipLimit;
        this.taskduration = taskduration;
        this.changeTime = changeTime;
        this.shareCenterId = shareCenterId;
    }

    public SimpleJob(Timestamp receiveTime, Timestamp completeTime, BigDecimal tipLimit, BigDecimal taskduration,
            long shareCenterId, Timestamp firstreceiveTime) {
        // Reuses the five-argument constructor for the shared fields, then adds the completion
        // time; changeTime stays null.
        this(receiveTime, tipLimit, taskduration, shareCenterId, firstreceiveTime);
        this.completeTime = completeTime;
    }

    public Timestamp getReceiveTime() {
        return receiveTime;
    }

    public Timestamp getCompleteTime() {
        return completeTime;
    }

    public BigDecimal getTipLimit() {
        return tipLimit;
    }

    public BigDecimal getTaskduration() {
        return taskduration;
    }

    public Timestamp getChangeTime() {
        return changeTime;
    }

    public long getShareCenterId() {
        return shareCenterId;
    }

    public long getUserGroupId() {
        return userGroupId;
    }

    public long getPersonId() {
        return personId;
    }

    public Timestamp getFirstreceiveTime() {
        return firstreceiveTime;
    }
}

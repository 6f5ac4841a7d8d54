/*
 * Mutable holder for a task's time figures in hours, filled field by field through setters; every
 * BigDecimal starts null rather than zero, so a reader must handle an unset value.
 */
package kd.ssc.task.workcalendar.pojo;

import java.math.BigDecimal;

/**
 * 任务剩余时间信息（小时）
 */
public class RemainingTimeInfo {

    /** 剩余时间，负数为超期时间 */
    private BigDecimal reminderTime;

    /** 超期状态：1 正常，2 超期，3 预警 */
    private String expireState;

    /** 花费工作时长 */
    private BigDecimal costWorkTime;

    /** 暂停等待时长 */
    private BigDecimal pauseWaitTimes;

    /** 首次受理到完成所用工作时长 */
    private BigDecimal firstCostWorkTime;

    /** 等待时长 */
    private BigDecimal waitTime;

    public BigDecimal getReminderTime() {
        return reminderTime;
    }

    public void setReminderTime(BigDecimal reminderTime) {
        this.reminderTime = reminderTime;
    }

    /**
     * The code is a String, so it must be compared as text, for example "2" for overdue, never as
     * a number.
     */
    public String getExpireState() {
        return expireState;
    }

    public void setExpireState(String expireState) {
        this.expireState = expireState;
    }

    public BigDecimal getCostWorkTime() {
        return costWorkTime;
    }

    public void setCostWorkTime(BigDecimal costWorkTime) {
        this.costWorkTime = costWorkTime;
    }

    public BigDecimal getPauseWaitTimes() {
        return pauseWaitTimes;
    }

    public void setPauseWaitTimes(BigDecimal pauseWaitTimes) {
        this.pauseWaitTimes = pauseWaitTimes;
    }

    public BigDecimal getFirstCostWorkTime() {
        return firstCostWorkTime;
    }

    public void setFirstCostWorkTime(BigDecimal firstCostWorkTime) {
        this.firstCostWorkTime = firstCostWorkTime;
    }

    public BigDecimal getWaitTime() {
        return waitTime;
    }

    @Override
    public String toString() {
        // Builds a one-line summary with short keys; any unset field prints as null, e.g.
        // {rest=null, expire=2, ...} when only the expire state was set.
        return "{rest=" + reminderTime + ", expire=" + expireState + ", cost=" + costWorkTime + ", pause=" + pauseWaitTimes
                + ", firstCost=" + firstCostWorkTime + "}";
    }
}

/*
 * Immutable record of one earlier handling of a bill: bill id, task type, user group, handler and
 * auto-process result, all set in the constructor and only read back through getters.
 */
package kd.ssc.task.dis;

/**
 * 单据曾经的处理人：单据、任务类型、用户组、处理人和自动处理结果
 */
public class BillNumPersonPOJO {
    private String billId;
    private long taskTypeId;
    private long usergroup;
    private long person;
    /**
     * Stored exactly as passed, so it may be null.
     */
    private String autoProcessResult;

    public BillNumPersonPOJO(String billId, long taskTypeId, long usergroup, long person, String autoProcessResult) {
        this.billId = billId;
        this.taskTypeId = taskTypeId;
        this.usergroup = usergroup;
        this.person = person;
        this.autoProcessResult = autoProcessResult;
    }

    public String getBillId() {
        return billId;
    }

    public long getTaskTypeId() {
        return taskTypeId;
    }

    public long getUsergroup() {
        return usergroup;
    }

    public long getPerson() {
        return person;
    }

    public String getAutoProcessResult() {
        return autoProcessResult;
    }
}

/*
 * Immutable pair of a handler's user id and the user group the handler was picked from; both
 * values are boxed and may be null.
 */
package kd.ssc.task.dis;

/**
 * 分配任务时选中的处理人及其所在用户组
 */
public class WorkerStatusPojo {

    private Long userId;

    private Long userGroupId;

    public WorkerStatusPojo(Long userId, Long userGroupId) {
        this.userId = userId;
        this.userGroupId = userGroupId;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getUserGroupId() {
        return userGroupId;
    }
}

/*
 * Gives each scenario in which administrator rights are isolated by user group a fixed string
 * code, "1" to "5", which getValue returns.
 */
package kd.ssc.eventSend.entity;

/**
 * 组隔离的管控场景：哪一类功能按用户组隔离管理员权限
 */
public enum ControlScenarioEnum {
    /** 任务管理 */
    TASK_ADMINISTRATE("1"),
    /** 质检管理 */
    TASK_QUALITY("2"),
    /** 用户组 */
    TASK_USERGROUP("3"),
    /** 工作日历 */
    TASK_WORK_CALENDAR("4"),
    /** 任务管理首页 */
    TASK_MANAGE_INDEX("5");

    private final String value;

    ControlScenarioEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

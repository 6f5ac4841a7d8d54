/*
 * Immutable serializable message saying which shared-service center, user group, users and date
 * range need their work calendar recomputed. All fields are set once in the constructor and are
 * read only by toString.
 */
package kd.ssc.task.formplugin.pojo.workcalendar;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 工作日历变更消息（队列 kd.ssc.task.ssc_workcalendar_queue）：哪个共享中心、用户组的哪些人员在哪段日期的日历需要重算，
 * type 为变更的层级（ssc、usergroup、user）
 */
public class WorkCalendarTaskMessage implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized messages readable across builds as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private final String sscId;

    private final String userGroupId;

    /**
     * The list reference is stored as given, so later changes to the caller's list show up in the
     * message.
     */
    private final List<Long> userIds;

    private final Date startDate;

    private final Date endDate;

    private final String type;

    public WorkCalendarTaskMessage(String sscId, String userGroupId, List<Long> userIds, Date startDate, Date endDate,
            String type) {
        this.sscId = sscId;
        this.userGroupId = userGroupId;
        this.userIds = userIds;
        this.startDate = startDate;
        this.endDate = endDate;
        this.type = type;
    }

    @Override
    public String toString() {
        return "WorkCalendarTaskMessage{sscId=" + sscId + ", userGroupId=" + userGroupId + ", userIds=" + userIds
                + ", startDate=" + startDate + ", endDate=" + endDate + ", type=" + type + "}";
    }
}

/*
 * Computes work time between two moments on a shared centre's calendar. getInstance loads the
 * calendar once for the start-to-end window it is given, and each calWorkTime call measures
 * against that calendar.
 */
package kd.ssc.task.workcalendar;

import java.util.Date;

import kd.ssc.task.common.workcalendar.CalWorkDateUtil;
import kd.ssc.task.workcalendar.pojo.SimpleJob;

/**
 * 共享中心工作日历：按中心级日历计算两个时间之间的工作时长（毫秒）
 */
public class WorkDateUtil {

    private final long shareCenterId;

    private final CalWorkDateUtil calendar;

    private WorkDateUtil(long shareCenterId, Date startDate, Date endDate) {
        this.shareCenterId = shareCenterId;
        this.calendar = CalWorkDateUtil.getInstance(shareCenterId, startDate, endDate, "ssc");
    }

    public static WorkDateUtil getInstance(long shareCenterId, Date startDate, Date endDate) {
        return new WorkDateUtil(shareCenterId, startDate, endDate);
    }

    /**
     * Work milliseconds between the two times on the centre's calendar (callers pass 0 as type).
     */
    public long calWorkTime(Date beginDate, Date endDate, int type) {
        SimpleJob job = new SimpleJob(shareCenterId);
        // calWorkTimeSecond returns seconds, which are multiplied by 1000 as a long to give
        // milliseconds.
        return calendar.calWorkTimeSecond(job, beginDate, endDate) * 1000L;
    }
}

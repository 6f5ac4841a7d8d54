/*
 * Turns the holiday service's detail map for one day into flags when constructed; only the date
 * and half-day flag are final, while work times and the morning and afternoon flags stay settable.
 * Morning versus afternoon work is decided once, from the work start time against the caller's
 * morning end time.
 */
package kd.ssc.task.workcalendar.pojo;

import java.util.Map;

/**
 * 公共假期中的一天（yyyy-MM-dd）。detail 为假期服务给出的这一天的信息：halfDay（是否半天假），
 * workTimeBegin、workTimeEnd（半天假上班的时间 HH:mm）；上班开始早于上午下班时间即为上午上班
 */
public class Holiday {

    private final String date;

    private final boolean halfDay;

    private String workTimeBegin;

    private String workTimeEnd;

    private boolean amWork;

    private boolean pmWork;

    public Holiday(String date, Map<String, Object> detail, String endWorkTimeAm) {
        this.date = date;
        // Only a Boolean TRUE counts: a null map, a missing key or the text "true" all leave
        // halfDay false and skip the work-time parsing.
        this.halfDay = detail != null && Boolean.TRUE.equals(detail.get("halfDay"));
        if (halfDay) {
            this.workTimeBegin = detail.get("workTimeBegin") == null ? null : String.valueOf(detail.get("workTimeBegin"));
            this.workTimeEnd = detail.get("workTimeEnd") == null ? null : String.valueOf(detail.get("workTimeEnd"));
            if (workTimeBegin != null && endWorkTimeAm != null) {
                // Zero-padded HH:mm strings compare correctly as text: morning end "12:00" against
                // begin "08:30" gives amWork true and pmWork false, begin "13:30" gives the
                // reverse; if either time is null both flags stay false.
                this.amWork = endWorkTimeAm.compareTo(workTimeBegin) > 0;
                this.pmWork = !amWork;
            }
        }
    }

    public String getDate() {
        return date;
    }

    public boolean isHalfDay() {
        return halfDay;
    }

    public String getWorkTimeBegin() {
        return workTimeBegin;
    }

    public void setWorkTimeBegin(String workTimeBegin) {
        this.workTimeBegin = workTimeBegin;
    }

    public String getWorkTimeEnd() {
        return workTimeEnd;
    }

    public void setWorkTimeEnd(String workTimeEnd) {
        this.workTimeEnd = workTimeEnd;
    }

    public boolean isAmWork() {
        return amWork;
    }

    public void setAmWork(boolean amWork) {
        this.amWork = amWork;
    }

    public void setPmWork(boolean pmWork) {
        this.pmWork = pmWork;
    }
}

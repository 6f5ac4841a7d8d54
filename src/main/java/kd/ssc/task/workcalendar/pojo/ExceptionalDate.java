/*
 * Carries one exception to a work-day plan: the day as text, its DateType and a morning-work flag
 * for half days; plain accessors, no validation, fields start null or false.
 */
package kd.ssc.task.workcalendar.pojo;

import kd.bos.i18n.api.enums.DateType;

/**
 * 工作日计划中的例外日期（yyyy-MM-dd）：工作日、休息日或半工作日（上午或下午上班）
 */
public class ExceptionalDate {

    private String dateStr;

    private DateType dateType;

    private boolean amWork;

    public String getDateStr() {
        return dateStr;
    }

    public void setDateStr(String dateStr) {
        this.dateStr = dateStr;
    }

    public DateType getDateType() {
        return dateType;
    }

    public void setDateType(DateType dateType) {
        this.dateType = dateType;
    }

    public boolean isAmWork() {
        return amWork;
    }

    public void setAmWork(boolean amWork) {
        this.amWork = amWork;
    }
}

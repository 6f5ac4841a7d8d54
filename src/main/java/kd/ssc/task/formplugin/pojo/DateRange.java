/*
 * Plain holder for a start date and an end date, with an empty constructor and a setter for each;
 * neither date is checked against null or against the other.
 */
package kd.ssc.task.formplugin.pojo;

import java.util.Date;

/**
 * 日期范围
 */
public class DateRange {

    private Date startDate;

    private Date endDate;

    public DateRange() {
    }

    public DateRange(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}

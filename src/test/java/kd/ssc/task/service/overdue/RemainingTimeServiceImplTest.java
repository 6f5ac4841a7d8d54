/*
 * Tests calRemainingTime on tasks prepared by RemainingTimeTaskTest.start, feeding it a one-row
 * dataset per task. The cases are a priority change (source "2"), source "9" and source "6", and
 * each checks the task's four time fields. Only the priority change writes a record to
 * t_tk_prioritychangerecord.
 */
package kd.ssc.task.service.overdue;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.workcalendar.RemainingTimeTaskTest;
import stub.Host;

public class RemainingTimeServiceImplTest {

    private static kd.bos.algo.DataSet data(long id) {
        // timeliness 30 and warntime 10 are constant select columns, so every call sees them
        // whatever the stored task holds.
        return QueryServiceHelper.queryDataSet("t", "task_task", "id,receivetime,sscid,30 as timeliness,10 as warntime",
                new QFilter[] {new QFilter("id", "=", id)}, null);
    }

    @Test
    public void wc09_priorityChangeSavesLimit() {
        Host h = RemainingTimeTaskTest.start("kd.ssc.task.service.overdue.RemainingTimeServiceImpl");
        new RemainingTimeServiceImpl().calRemainingTime(data(502), false, "2", null);
        // Task 502 gets 29 as its first field, and that same 29 is recorded as the limit for job
        // 502.
        assertEquals("[29.0000000000, 1, 1.0000000000, 0E-10]", RemainingTimeTaskTest.task(h, 502));
        // the smaller of rest time and duration is the new limit
        assertEquals("[502, 29.0000000000]", RemainingTimeTaskTest.sql(h, "select FJOB, FLIMITTIME from t_tk_prioritychangerecord"));
    }

    @Test
    public void wc09_otherSourcesWriteAsTheirKind() {
        Host h = RemainingTimeTaskTest.start("kd.ssc.task.service.overdue.RemainingTimeServiceImpl");
        new RemainingTimeServiceImpl().calRemainingTime(data(501), false, "9", null);
        // Source "9" writes zeros and leaves the second field null. A later "6" on the same task
        // fills all four fields. Neither source adds a priority-change record.
        assertEquals("[0E-10, null, 0E-10, 0E-10]", RemainingTimeTaskTest.task(h, 501));
        new RemainingTimeServiceImpl().calRemainingTime(data(501), false, "6", null);
        assertEquals("[9.0000000000, 3, 21.0000000000, 3.0000000000]", RemainingTimeTaskTest.task(h, 501));
        assertEquals("[0]", RemainingTimeTaskTest.sql(h, "select count(*) from t_tk_prioritychangerecord"));
    }
}

/*
 * Calls RemainingTimeCalculateImpl's entry points directly on the shared work calendar rows, some
 * with extra rows appended, and reads back t_tk_task and the sample library.
 */
package kd.ssc.task.workcalendar;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.orm.query.QFilter;
import stub.Host;

public class RemainingTimeCalculateImplTest {

    private static Host start(String more) {
        // more is spliced after ROWS inside the rows object, so a non-empty value must start with
        // a comma.
        return Host.start("{'plugin':'kd.ssc.task.workcalendar.RemainingTimeCalculateImpl','rows':{" + RemainingTimeTaskTest.ROWS + more + "}}");
    }

    @Test
    public void wc10_restTimeFromPriorityChange() {
        // 501 counts from receipt less its pause; 502's limit restarts at its change 11-05 09:00 (8 h worked)
        Host h = start(",'task_prioritychangerecord':[{'id':79,'job':502,'changetime':'2025-11-05 09:00:00','limittime':30}]")
                .step("{'call':'calRemainingTime','args':[[501,502]]}");
        assertEquals("[9.0000000000, 3]", RemainingTimeTaskTest.sql(h, "select FRESTTIME, FEXPIRESTATE from t_tk_task where FID = 501"));
        // The 30 h limit counted from the change, less 8 h worked, gives 22, which is over the 10
        // h warning, so the state is 1.
        assertEquals("[22.0000000000, 1]", RemainingTimeTaskTest.sql(h, "select FRESTTIME, FEXPIRESTATE from t_tk_task where FID = 502"));
    }

    @Test
    public void wc11_qualityTaskMarksLibrary() {
        Host h = start("").step("{'call':'calRemainTimeOfQuaCheckTask','args':[[601]]}");
        // The 16 h scheme less 24 h worked gives -8, which is overdue (2); the library row takes
        // the same state.
        assertEquals("[-8.0000000000, 2]", RemainingTimeTaskTest.sql(h, "select FRESTTIME, FEXPIRESTATE from t_tk_task where FID = 601"));
        assertEquals("[2]", RemainingTimeTaskTest.sql(h, "select FEXPIRESTATE from t_tk_checksamplelibrary"));
    }

    @Test
    public void wc12_completedTimeHasFloor() {
        Host h = start("").step("{'call':'calCompletedTime','args':[[502,505]]}");
        // 502 completes with rest 0 and cost 1 h, having been received an hour before its last
        // work hour ended. 505, received at day end with no work time after, gets the 0.01 h floor
        // instead of 0.
        assertEquals("[0E-10, 1, 1.0000000000]", RemainingTimeTaskTest.sql(h, "select FRESTTIME, FEXPIRESTATE, FCOSTWAITTIME from t_tk_task where FID = 502"));
        assertEquals("[1, 0.0100000000]", RemainingTimeTaskTest.sql(h, "select FEXPIRESTATE, FCOSTWAITTIME from t_tk_task where FID = 505"));
    }

    @Test
    public void wc13_remainingTimeAndExpiredCountsNoWrite() {
        // This only lays the rows; the impl is created directly and its results are read from
        // return values.
        start("");
        RemainingTimeCalculateImpl impl = new RemainingTimeCalculateImpl();
        assertEquals("{504={rest=-4.00, expire=2, cost=24.00, pause=null, firstCost=null}}",
                impl.getRemainingTime(Collections.singletonList(504L)).toString());
        QFilter ids = new QFilter("id", "in", Arrays.asList(501L, 504L));
        assertEquals(Collections.singletonList(504L), impl.countExpiredJob(new ArrayList<>(Collections.singletonList(ids)), "2"));
        // 504 is over its 20 h limit after 24 h, while 501 is within its 30 h; the TreeMap gives a
        // fixed key order for the string.
        assertEquals("{InOfDate=[501], OutOfDate=[504]}", new java.util.TreeMap<>(
                impl.countExpiredJob(new ArrayList<>(Collections.singletonList(ids)))).toString());
    }
}

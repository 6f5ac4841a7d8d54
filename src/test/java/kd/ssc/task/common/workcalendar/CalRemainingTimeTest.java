/*
 * Exercises CalRemainingTime against the fixture from RemainingTimeTaskTest, reading back per task
 * the rest time, expire state, cost time and pause time. The calls differ in where results go:
 * calRemainingTime and calCompletedTimeOfTaskApprove write the task rows, while
 * calCompletedTimeNoDB only returns a map. reCalcCompletedTime rewrites history rows.
 * countExpiredJob splits task ids by expire state, and calRemainingTimeExt hands the work to an
 * extension plugin when one is registered.
 */
package kd.ssc.task.common.workcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.workcalendar.RemainingTimeTaskTest;
import stub.Host;

public class CalRemainingTimeTest {

    /**
     * Columns of a task the call did not write: BigDecimal zero at scale 10 prints as 0E-10, and
     * the expire state is null.
     */
    private static final String UNTOUCHED = "[0E-10, null, 0E-10, 0E-10]";

    private static Host start() {
        return RemainingTimeTaskTest.start("kd.ssc.task.common.workcalendar.CalRemainingTime");
    }

    @Test
    public void wc02_restTimeOfTasksWritten() {
        Host h = start().step("{'call':'calRemainingTime','args':[[503,504],'1']}");
        assertEquals("[14.0000000000, 1, 16.0000000000, 8.0000000000]", RemainingTimeTaskTest.task(h, 503));
        // Here a negative rest time comes with expire state 2, while 503's positive rest time came
        // with 1.
        assertEquals("[-4.0000000000, 2, 24.0000000000, 0E-10]", RemainingTimeTaskTest.task(h, 504));
        assertEquals(UNTOUCHED, RemainingTimeTaskTest.task(h, 501));
    }

    @Test
    public void wc03_qualityTaskPausesFromOpRecords() {
        // 602 paused 11-04 09:00 to 13:00 (3 work hours): 24 - 3 = 21 of 16 h
        Host h = start().step("{'call':'calRemainTimeOfQuaCheckTask','args':[[602],'1']}");
        assertEquals("[-5.0000000000, 2, 21.0000000000, 3.0000000000]", RemainingTimeTaskTest.task(h, 602));
        // The quality sample library row takes the same expire state 2.
        assertEquals("[2]", RemainingTimeTaskTest.sql(h, "select FEXPIRESTATE from t_tk_checksamplelibrary"));
    }

    @Test
    public void wc04_completedTaskFirstCostWritten() {
        Host h = start().step("{'call':'calCompletedTimeOfTaskApprove','args':[[503]]}");
        assertEquals("[14.0000000000, 1, 16.0000000000, 8.0000000000]", RemainingTimeTaskTest.task(h, 503));
        // The task columns match wc02, and the first cost wait time is written as well, equal here
        // to the cost of 16.
        assertEquals("[16.0000000000]", RemainingTimeTaskTest.sql(h, "select FFIRSTCOSTWAITTIME from t_tk_task_q where FID = 503"));
    }

    @Test
    public void wc05_completedTimeReturnedNotWritten() {
        Host h = start().step("{'call':'calCompletedTimeNoDB','args':[[501]]}");
        assertTrue(h.text().contains("result: {501={rest=9.000, expire=3, cost=21.0000000000, pause=3.000, firstCost=null}}"));
        // The returned map carries the computed values while the row keeps its untouched columns.
        assertEquals(UNTOUCHED, RemainingTimeTaskTest.task(h, 501));
    }

    @Test
    public void wc06_historyTaskRecalculated() {
        // The state changes 1 to 0 at 11-03 13:00 and back to 1 at 15:00 are the 2 paused hours
        // taken off the time to completion.
        Host h = Host.start("{'plugin':'kd.ssc.task.common.workcalendar.CalRemainingTime','rows':{" + RemainingTimeTaskTest.ROWS
                + ",'task_taskhistory':[{'id':701,'sscid':1001,'tasktypeid':11,'billtype':31,'tasklevelid':21,"
                + "'receivetime':'2025-11-03 09:00:00','completetime':'2025-11-04 12:00:00','firstreceivetime':'2025-11-03 09:00:00'}],"
                + "'task_statechangehis':[{'id':77,'jobid':701,'oldjobstate':'1','newjobstate':'0','changetime':'2025-11-03 13:00:00'},"
                + "{'id':78,'jobid':701,'oldjobstate':'0','newjobstate':'1','changetime':'2025-11-03 15:00:00'}]}}")
                .step("{'call':'reCalcCompletedTime','args':[[701]]}");
        // 11 h to completion less 2 h paused
        assertEquals("[21.0000000000, 1, 9.0000000000]",
                RemainingTimeTaskTest.sql(h, "select FRESTTIME, FEXPIRESTATE, FCOSTWAITTIME from t_tk_taskhistory"));
        // The first cost wait of the history row, kept in the _q table, equals the same 9 hours.
        assertEquals("[9.0000000000]", RemainingTimeTaskTest.sql(h, "select FFIRSTCOSTWAITTIME from t_tk_taskhistory_q"));
    }

    @Test
    public void wc07_expiredTasksCounted() {
        start();
        CalRemainingTime cal = new CalRemainingTime();
        QFilter ids = new QFilter("id", "in", Arrays.asList(501L, 502L, 504L));
        // The list form returns only the ids in the given expire state, and the map form files
        // every id under InOfDate or OutOfDate. TreeMap and replace fix the key and id order for
        // the compare.
        assertEquals(Collections.singletonList(504L), cal.countExpiredJob(new ArrayList<>(Collections.singletonList(ids)), "2", false));
        assertEquals("{InOfDate=[501, 502], OutOfDate=[504]}", new java.util.TreeMap<>(
                cal.countExpiredJob(new ArrayList<>(Collections.singletonList(ids)), false)).toString().replace("502, 501", "501, 502"));
        QFilter quality = new QFilter("id", "in", Arrays.asList(601L, 602L));
        // With true the same calls read quality tasks, where 601 and 602 are both out of date.
        assertEquals("[601, 602]", new java.util.TreeSet<>(cal.countExpiredJob(new ArrayList<>(Collections.singletonList(quality)), "2", true)).toString());
        assertEquals("[601, 602]", new java.util.TreeSet<>(cal.countExpiredJob(Collections.singletonList(quality), true).get("OutOfDate")).toString());
    }

    @Test
    public void wc08_extensionPointRunsDefaultService() {
        start();
        kd.bos.algo.DataSet data = QueryServiceHelper.queryDataSet("t", "task_task",
                "id,receivetime,sscid,30 as timeliness,10 as warntime", new QFilter[] {new QFilter("id", "=", 502L)}, null);
        assertEquals("{502={rest=29.000, expire=1, cost=1.000, pause=0.000, firstCost=null}}",
                new CalRemainingTime().calRemainingTimeExt(data, false, "4", null).toString());
        // a registered extension plugin replaces the default service
        kd.bos.extplugin.PluginProxy.PLUGINS.put("kd.ssc.task.common.workcalendar.CalRemainingTime.calRemainingTimeExt",
                Collections.singletonList((kd.ssc.task.service.overdue.IRemainingTimeService) (d, q, s, p) -> null));
        try {
            assertEquals("{}", new CalRemainingTime().calRemainingTimeExt(data, false, "4", null).toString());
        } finally {
            // The plugin registry is static, so it is cleared even when the assertion fails, which
            // keeps the plugin out of other tests.
            kd.bos.extplugin.PluginProxy.PLUGINS.clear();
        }
    }
}

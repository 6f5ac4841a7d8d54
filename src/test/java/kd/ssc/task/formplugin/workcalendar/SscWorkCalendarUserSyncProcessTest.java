/*
 * Tests the background sync that applies a batch leave and overtime setting to every enabled group
 * of the chosen users. The first test starts it through the employee form's bar_batchset close
 * payload. It checks the written rows, progress 100 with no interruption, the cleared centre sync
 * marker and the queue messages. The second test runs a process directly with inputs that make it
 * fail, and checks that an interruption is recorded with zero progress.
 */
package kd.ssc.task.formplugin.workcalendar;

import static kd.ssc.task.formplugin.workcalendar.SscWorkCalendarBasePluginTest.TODAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.mq.MQFactory;
import kd.ssc.cache.SscDistributeCache;
import stub.Host;

public class SscWorkCalendarUserSyncProcessTest {

    /**
     * Leave is 10:00-11:00 today. The overtime dates are both midnight, and the stored overtime
     * comes out as the 18:00-20:00 from the separate time fields.
     */
    private static final String PANEL = "{'offstartdate':'" + TODAY + " 10:00:00','offenddate':'" + TODAY + " 11:00:00','offstarttime':'10:00',"
            + "'offendtime':'11:00','overworkstartdate':'" + TODAY + " 00:00:00','overworkenddate':'" + TODAY + " 00:00:00',"
            + "'overworktimestart':'18:00','overworktimeend':'20:00'}";

    @Test
    public void wf41_batchLeaveAndOvertimeSyncedPerGroup() {
        MQFactory.PUBLISHED.clear();
        // the employee screen gets the batch setting's result and starts the sync
        Host h = SscWorkCalendarBasePluginTest.open("UserEditPlugin", "ssc_workcalendar_employee", "").step("{'closed':'bar_batchset','data':{'taskId':'t1',"
                + "'panelData':" + PANEL + ",'offFlag':'1','overFlag':'1','userIds':[5]}}");
        // Ann's enabled groups G1 and G3 each get the leave and the overtime
        assertEquals("  [5, 3001, 1, 2, 10:00, 11:00]\n  [5, 3001, 1, 3, 18:00, 20:00]\n"
                + "  [5, 3003, 1, 2, 10:00, 11:00]\n  [5, 3003, 1, 3, 18:00, 20:00]", SscWorkCalendarBasePluginTest.employeeRows(h));
        // Progress and interruption are looked up by the taskId carried in the payload, here t1.
        assertEquals(100, SscWorkCalendarUserSyncProcess.getProgress("t1"));
        assertFalse(SscWorkCalendarUserSyncProcess.isInterruption("t1"));
        // The centre sync marker that blocks saves, as seen in wf12, is gone once the sync ends.
        assertEquals(null, SscDistributeCache.get("work_calendar_sync_other_group"));
        // Four queue messages, matching the four rows written across the two groups.
        assertEquals(4, MQFactory.PUBLISHED.get("kd.ssc.task.ssc_workcalendar_queue").size());
    }

    @Test
    public void wf41_failureMarksInterruption() {
        SscWorkCalendarBasePluginTest.open("UserEditPlugin", "ssc_workcalendar_employee", "");
        // With "x" and null panel data the run fails, but run() returns normally and the failure
        // shows only through the task's interruption flag.
        new SscWorkCalendarUserSyncProcess("t2", "x", null, "1", null, java.util.Collections.singletonList(5L)).run();
        assertTrue(SscWorkCalendarUserSyncProcess.isInterruption("t2"));
        assertEquals(0, SscWorkCalendarUserSyncProcess.getProgress("t2"));
    }
}

/*
 * Runs the quality statistics service's countTask twice over the shared statistics fixture rows.
 * It then prints task_qualitystatistics_t per date range and person, checking the counts for each
 * range and that a repeated run leaves one row per range and person.
 */
package kd.ssc.task.service.rpt.impl;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.ssc.task.formplugin.QcFixture;
import stub.Host;

public class TaskQualityStatisticsServiceImplTest {

    @Test
    public void qc50_countTaskReplacesSnapshotPerRange() {
        // Columns print in select order, so each expected row reads [range, person, tasks,
        // unpassed, returns, pending, exceptions].
        String out = Host.start(QcFixture.q("{'rows':") + QcFixture.STAT_ROWS + QcFixture.q(",'plugin':'"
                + TaskQualityStatisticsServiceImpl.class.getName() + "','steps':[{'call':'countTask'},{'call':'countTask'}],"
                + "'print':[{'entity':'task_qualitystatistics_t','select':'daterange,person,taskcount,unpasscount,returncount,"
                + "pendingcount,exceptioncount','order':'daterange,person'}]}")).run().text();
        // 7 days: task 1 only (unpass 4, two returns 2 counted once); 30: tasks 1, 2; 90/365 add Bob's history task (pending 0).
        assertTrue(out, out.contains("[7, 501, 1, 1, 1, 0, 1]\n  [30, 501, 2, 1, 1, 0, 1]\n  [90, 501, 2, 1, 1, 0, 1]\n"
                + "  [90, 502, 1, 0, 0, 1, 1]\n  [365, 501, 2, 1, 1, 0, 1]\n  [365, 502, 1, 0, 0, 1, 1]"));
        // Sample task 3 is left out, and the second run replaced rather than added rows.
        assertTrue(out, !out.contains("[7, 502"));
    }
}

/*
 * Checks the after-distribution batch against two task rows built with DistributionTest's helpers.
 * It drives IAfterDisServiceImpl through the host's scripted steps and reads the printed output.
 * tasks() starts a host with those same rows and loads tasks 71 and 72 as DynamicObjects. The
 * notify and state-change tests reuse that pair as their fixture.
 */
package kd.ssc.task.disRebuild.service.impl.after;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.task.disRebuild.engine.DistributionTest;
import stub.Host;

public class IAfterDisServiceImplTest {
    static DynamicObject[] tasks() {
        // Starting the host seeds the task_task rows, so the two loadSingle calls only resolve
        // once this has run.
        Host.start("{\"plugin\":\"kd.ssc.task.disRebuild.engine.Distribution\",\"rows\":{" + DistributionTest.ROWS
                + "\"task_task\":[" + DistributionTest.task(71, 20, "1", "1", 101) + "," + DistributionTest.task(72, 20, "3", "8", 102) + "]}}");
        return new DynamicObject[] {BusinessDataServiceHelper.loadSingle(71L, "task_task"), BusinessDataServiceHelper.loadSingle(72L, "task_task")};
    }

    @Test
    public void ds10_eventsPerCentreAndMessagesForAutoAndManual() {
        Host h = Host.start("{\"plugin\":\"kd.ssc.task.disRebuild.service.impl.after.IAfterDisServiceImpl\",\"rows\":{" + DistributionTest.ROWS
                + "\"task_task\":[" + DistributionTest.task(71, 20, "1", "1", 101) + "," + DistributionTest.task(72, 20, "3", "8", 102) + "]}}");
        // The batch receives a loaded array of both tasks, exactly as tasks() builds it, together
        // with the distribution type name.
        String t = h.step("{\"call\":\"afterDisBatch\",\"args\":[\"AUTO_DIS\",{\"load\":\"task_task\",\"ids\":[71,72]}]}").text();
        // Only the tail of the output is fixed: both queue messages carry taskIds [71] alone under
        // sscId 10, and a new-task message goes to user 101.
        assertTrue(t, t.endsWith("  result: null\n  mq kd.ssc.task.ssc_tasksyncdata_queue: {sscId=10, taskIds=[71], entityName=task_task, changeType=update}\n"
                + "  mq kd.ssc.task.ssc_personchange_queue: {sscId=10, taskIds=[71], personChangeType=1}\n  sent message to [101]: 您有新的共享任务：B71 / "));
        // Output accumulates across steps, so clearing it makes the next checks see only the
        // manual-pickup batch.
        h.out.clear();
        t = h.step("{\"call\":\"afterDisBatch\",\"args\":[\"MANUAL_GET\",{\"load\":\"task_task\",\"ids\":[71,72]}]}").text();
        // Under manual pickup the person-change message ends with type 3 instead of 1, and no
        // message is sent to any user.
        assertTrue(t, t.endsWith("personChangeType=3}") && !t.contains("sent"));
    }
}

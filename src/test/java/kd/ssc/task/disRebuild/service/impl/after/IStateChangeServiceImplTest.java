/*
 * Checks which calls to stateChange write a task_statechange row. It loads the two shared tasks
 * and passes the same prior-state map (state 9, person 101, message m) to six calls with varying
 * type, task and success flag. It then reads the table back ordered by operation.
 */
package kd.ssc.task.disRebuild.service.impl.after;

import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;

public class IStateChangeServiceImplTest {
    @Test
    public void ds12_stateChangeRowPerType() {
        DynamicObject[] tasks = IAfterDisServiceImplTest.tasks();
        Map<String, Object> old = new HashMap<>();
        old.put("state", "9");
        old.put("allocatedpersonid", 101L);
        old.put("innermsg", "m");
        old.put("personid", 101L);
        IStateChangeServiceImpl service = new IStateChangeServiceImpl();
        // The six calls yield exactly three rows, so the other three write nothing: rows are
        // expected for task 71 only, never for task 72.
        service.stateChange(DisTypeEnum.AUTO_DIS, tasks[0], true, old);
        service.stateChange(DisTypeEnum.NOPASS_DIS, tasks[0], true, old);
        service.stateChange(DisTypeEnum.MANUAL_GET, tasks[0], true, old);
        service.stateChange(DisTypeEnum.MANUAL_DIS, tasks[0], true, old);
        service.stateChange(DisTypeEnum.AUTO_DIS, tasks[1], true, old);
        service.stateChange(DisTypeEnum.AUTO_DIS, tasks[0], false, old);
        String rows = stub.Show.text(stub.Orm.query("task_statechange", "jobid,operation,oldjobstate,newjobstate,operatorid,innermsg",
                null, "operation", 0).rows).replace("], [", "]\n[");
        // Expected rows: operation 14 moves state 9 to 1 with operator 1; operation 25 keeps state
        // 9 with operator 101 and the old message m; operation 8 moves 9 to 1 with operator 0.
        assertTrue(rows, rows.contains("[71, 14, 9, 1, 1, null]") && rows.contains("[71, 25, 9, 9, 101, m]") && rows.contains("[71, 8, 9, 1, 0, null]"));
        assertTrue(rows, rows.split("\n").length == 3);
    }
}

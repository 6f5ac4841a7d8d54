/*
 * Tests QcPendingReasonselPlugin on the task_qcpendingreasonsel dialog, opened over the shared QC
 * fixture with two extra reasons and two saved dialog records. Record 1 carries an opinion and
 * reason 5001, while record 2 carries nothing. dialog therefore chooses the prepared state by pk
 * and passes the task ids as the taskIds parameter.
 */
package kd.ssc.task.formplugin;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import stub.Host;

public class QcPendingReasonselPluginTest {

    private static final String REASONS = "{'task_qcpendingreason':[{'id':5001,'number':'R1','name':'Missing docs','createorg':10},"
            + "{'id':5002,'number':'R2','name':'Other centre','createorg':11}],"
            + "'task_qcpendingreasonsel':[{'id':1,'pendingopinion':'wait','pendingopinions':[{'fbasedataid':5001}]},{'id':2}]}";

    private static Host dialog(int pk, String taskIds) {
        return QcFixture.start(REASONS, "'user':1,'plugin':'" + QcPendingReasonselPlugin.class.getName()
                + "','form':'task_qcpendingreasonsel','pk':" + pk + ",'params':{'taskIds':[" + taskIds + "]}");
    }

    @Test
    public void qc33_pauseSelectedTasks() {
        // Task 1002 is accepted and task 1001 refused, so the digest counts one success out of
        // two. Only 1002 gets pending and operation records, and only its state moves, from 16 to
        // 19.
        Host h = dialog(1, "1002,1001").step("{\"click\":\"btnok\"}");
        QcFixture.print(h, ("{'sql':'SELECT FTASKID, FOPERATION, FOPINION FROM t_tk_qcpendingrecord'}"));
        QcFixture.print(h, ("{'sql':'SELECT FTASKID, FOPERATION FROM t_tk_qcoperationrecord'}"));
        QcFixture.print(h, ("{'entity':'task_task','select':'id,state','filter':[['id','in',[1001,1002]]],'order':'id'}"));
        String out = h.text();
        assertTrue(out, out.contains("totalSuccessCount=1, digest=共2条任务，暂挂成功1条，失败1条。, totalTaskCount=2, "
                + "errorMsg=B-1001：请选择待质检、待整改或待复核的质检任务。\n}\n  close"));
        assertTrue(out, out.contains("[1002, 1, wait]") && out.contains("[1002, 2]") && out.contains("[1001, 9]\n  [1002, 19]"));
    }

    @Test
    public void qc33_noReasonOnlyTips() {
        String out = dialog(2, "1002").step("{\"click\":\"btnok\"}").text();
        // Record 2 has no reason, so confirming only tips and the dialog stays open. Picking
        // reason 5001 on the dialog lets the same task pass.
        assertTrue(out, out.contains("tip: 请选择质检暂挂原因。") && !out.contains("close"));
        // reasons picked on the dialog
        out = dialog(2, "1002").step("{\"set\":\"pendingopinions\",\"value\":[5001]}").step("{\"click\":\"btnok\"}").text();
        assertTrue(out, out.contains("totalSuccessCount=1") && out.contains("close"));
    }

    @Test
    public void qc34_reasonsOfFirstTaskCentre() {
        Host h = dialog(1, "1002");
        // The task list is replaced after opening. Both 1002 and 1003 belong to centre 10, so the
        // reason F7 is filtered on createorg 10 and reason 5002 of centre 11 stays out.
        h.view.getFormShowParameter().setCustomParam("taskIds", Arrays.asList(1002L, 1003L));
        String out = h.step("{\"f7\":\"pendingopinions\"}").text();
        assertTrue(out, out.contains("custom [createorg = 10]"));
    }
}

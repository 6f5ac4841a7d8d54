/*
 * Drives the quality-check task handling page through a scripted host and checks the result. Each
 * test opens the form for a task with pool parameters, then sends JSON events: field sets, toolbar
 * item clicks, cache writes and dialog closes. It asserts on the host's text transcript, on the
 * page cache, and on rows printed back through QcFixture.print. The helpers build on one another:
 * open starts the page, filled adds check info to both check-point rows, and task appends the task
 * row to the transcript. The fixture gives task 1002 two check points, and task 1004 starts
 * already paused.
 */
package kd.ssc.task.formplugin;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Host;

public class QualityCheckTaskHandlingPluginTest {

    /**
     * Starts the page as user 501 with both pool markers set to "1". The task id is spliced into
     * the scenario unquoted, so it arrives as a number. That is why the cache later holds "1002"
     * only as the plugin's own string form.
     */
    private static Host open(long taskId) {
        return QcFixture.start("'user':501,'plugin':'" + QualityCheckTaskHandlingPlugin.class.getName()
                + "','form':'task_qualitycheckhandle','params':{'taskid':" + taskId + ",'pooltype':'1','pooltype-mytask':'1'}");
    }

    /**
     * Prints the chosen columns of the task row with this id into the transcript and returns the
     * whole transcript. Assertions can therefore match both earlier messages and the row. For
     * example, "[1002, 1, 16, 501, 0]" is pool 1, state 16, person 501 and rectifier 0.
     */
    private static String task(Host h, long id) {
        QcFixture.print(h, "{'entity':'task_task','select':'id,pooltype,state,personid,reformperson','filter':[['id','='," + id + "]]}");
        return h.text();
    }

    @Test
    public void qc23_poolsCachedAndRectifierHooked() {
        Host h = open(1002);
        assertTrue(h.view.getPageCache().get("pooltype").equals("1") && h.view.getPageCache().get("pooltype-mytask").equals("1"));
        assertTrue(h.text(), h.view.getPageCache().get("taskid").equals("1002") && h.view.getPageCache().get("nopassnum").equals("0"));
        assertTrue(h.view.getControl("reformperson").listeners("f7").contains(h.target));
    }

    /**
     * Both check-point rows need check info before a submit can pass. qc25 shows that leaving it
     * empty stops the submit with a tip naming the first point.
     */
    private static Host filled(long taskId) {
        return open(taskId).step("{\"set\":\"checkinfo\",\"value\":\"ok\",\"row\":0}").step("{\"set\":\"checkinfo\",\"value\":\"ok\",\"row\":1}");
    }

    @Test
    public void qc24_saveKeepsTaskChecking() {
        // Fills only row 0 and puts one attachment entry into the qcattachment.attachments cache
        // key before saving. The later queries can then show that saving files cached attachments
        // against the task and writes one message row per point.
        Host h = open(1002).step("{\"set\":\"checkinfo\",\"value\":\"amount ok\",\"row\":0}")
                .step(QcFixture.q("{'cache':'qcattachment.attachments','value':'[{\\'name\\':\\'a.pdf\\',\\'url\\':\\'/f/a\\'}]'}"))
                .step("{\"itemClick\":\"save\"}");
        QcFixture.print(h, "{'sql':'SELECT FFORMID, FINTERID, FATTACHMENTNAME FROM t_bd_attachment'}");
        QcFixture.print(h, "{'sql':'SELECT r.FPOINT, r.FISCHECKOK, e.FMESSAGE, e.FMESSAGETYPE FROM t_tk_qualitymsgrecord r "
                + "JOIN t_tk_qualitymsgentry e ON e.FID = r.FID ORDER BY r.FPOINT'}");
        String out = task(h, 1002);
        // After saving, the task row still shows state 16 with rectifier 0, so a save does not
        // move the task out of checking.
        assertTrue(out, h.text().contains("success: 保存成功。") && out.contains("[1002, 1, 16, 501, 0]"));
        // Points 71 and 72 are both stored as passed (1); point 72 keeps empty check info. The
        // attachment a.pdf is recorded against task_task 1002.
        assertTrue(h.text(), h.text().contains("[71, 1, amount ok, 0]\n  [72, 1, , 0]") && h.text().contains("[task_task, 1002, a.pdf]"));
    }

    @Test
    public void qc25_submitAllPassedCompletesTask() {
        // A submit with no check info is refused with a tip naming the point "Amount".
        Host h = open(1002).step("{\"itemClick\":\"checksubmit\"}");
        assertTrue(h.text(), h.text().endsWith("tip: 请给名称为“Amount”的质检点填写质检说明。"));
        // With both rows filled and all points passing, the submit completes the task. It returns
        // "hasreviewd" and closes the page, moves the task to history in pool 2 with state 22,
        // logs operation 5, and raises sample library 7's completed count to 1.
        h = filled(1002).step("{\"itemClick\":\"checksubmit\"}");
        QcFixture.print(h, "{'entity':'task_taskhistory','select':'id,pooltype,state','filter':[['id','=',1002]]}");
        QcFixture.print(h, "{'sql':'SELECT FTASKID, FOPERATION FROM t_tk_qcoperationrecord'}");
        QcFixture.print(h, "{'entity':'task_qualitysamplelibrary','select':'id,completednum','filter':[['id','=',7]]}");
        String out = h.text();
        assertTrue(out, out.contains("return hasreviewd\n  close") && out.contains("[1002, 2, 22]") && out.contains("[1002, 5]")
                && out.contains("[7, 1]"));
    }

    @Test
    public void qc25_submitWithFailureGoesToRectifier() {
        // Failing row 1 makes a rectifier mandatory, so the first submit ends with the
        // empty-rectifier tip. After rectifier 502 is set, the task stays in the table at state 17
        // with person and rectifier 502. Operation 4 is logged against 502, and the page returns
        // "haschecked".
        Host h = filled(1002).step("{\"set\":\"checksuccess\",\"value\":false,\"row\":1}").step("{\"set\":\"checkinfo\",\"value\":\"bad\",\"row\":1}")
                .step("{\"itemClick\":\"checksubmit\"}");
        assertTrue(h.text(), h.text().endsWith("tip: 整改人不能为空。"));
        h.step("{\"set\":\"reformperson\",\"value\":502}").step("{\"itemClick\":\"checksubmit\"}");
        QcFixture.print(h, "{'sql':'SELECT FTASKID, FOPERATION, FACTIONOBJECT FROM t_tk_qcoperationrecord'}");
        String out = task(h, 1002);
        assertTrue(out, h.text().contains("return haschecked\n  close") && out.contains("[1002, 1, 17, 502, 502]"));
        assertTrue(h.text(), h.text().contains("[1002, 4, 502]"));
    }

    @Test
    public void qc26_submitThenNextTask() {
        // subandnext follows the same failing-point path, then opens the next task, 1004, with the
        // same pool markers in a new main tab before closing.
        Host h = filled(1002).step("{\"set\":\"checksuccess\",\"value\":false,\"row\":1}").step("{\"set\":\"checkinfo\",\"value\":\"bad\",\"row\":1}")
                .step("{\"set\":\"reformperson\",\"value\":502}").step("{\"itemClick\":\"subandnext\"}");
        String out = task(h, 1002);
        assertTrue(out, out.contains("return haschecked\n  show form task_qualitycheckhandle {taskid=1004,")
                && out.contains("pooltype-mytask=1} MainNewTabPage\n  close") && out.contains("[1002, 1, 17, 502, 502]"));
    }

    @Test
    public void qc27_pendingThroughReasonDialog() {
        // bar_pending only opens the reason dialog for [1002]. The outcome is handled when
        // action_quality_pause closes. A success count of 1 reports success, sets qcpend to 1 and
        // leaves the task at state 19. A later close with a count of 0 shows errorMsg and resets
        // qcpend to 0.
        Host h = open(1002).step("{\"itemClick\":\"bar_pending\"}")
                .step(QcFixture.q("{'closed':'action_quality_pause','data':{'totalSuccessCount':1,'errorMsg':''}}"));
        String out = task(h, 1002);
        assertTrue(out, out.contains("show form task_qcpendingreasonsel {taskIds=[1002]} Modal") && out.contains("success: 暂挂成功。")
                && out.contains("value qcpend = 1") && out.contains("[1002, 1, 19, 501, 0]"));
        out = h.step(QcFixture.q("{'closed':'action_quality_pause','data':{'totalSuccessCount':0,'errorMsg':'B-1002 failed'}}")).text();
        assertTrue(out, out.endsWith("error: B-1002 failed\n  value qcpend = 0"));
        // Pausing task 1004, which is already paused, is refused with a tip instead of opening the
        // dialog.
        assertTrue(open(1004).step("{\"itemClick\":\"bar_pending\"}").text().endsWith("tip: 该质检任务已处于暂挂状态，请勿重复操作。"));
    }

    @Test
    public void qc28_cancelPause() {
        // Opening the paused task 1004 sets qcpend to 1 and shows the cancel-pause button.
        // Cancelling returns the task to state 16 and clears qcpend. The same button on the
        // unpaused task 1002 is refused with a tip.
        Host h = open(1004);
        assertTrue(h.text(), h.text().contains("value qcpend = 1") && h.text().contains("visible true [bar_cancelpause]"));
        String out = task(h.step("{\"itemClick\":\"bar_cancelpause\"}"), 1004);
        assertTrue(out, out.contains("success: 取消暂挂成功。") && out.contains("value qcpend = 0") && out.contains("[1004, 1, 16, 501, 0]"));
        assertTrue(open(1002).step("{\"itemClick\":\"bar_cancelpause\"}").text().endsWith("tip: 只能对已暂挂的质检任务执行取消暂挂操作。"));
    }

    @Test
    public void qc29_nextTaskWithoutSaving() {
        // Moving to the next task without saving opens 1004 and leaves task 1002's rectifier
        // column null. A save writes 0 there instead, as qc24 shows.
        Host h = open(1002).step("{\"itemClick\":\"bar_nexttask\"}");
        String out = task(h, 1002);
        assertTrue(out, out.contains("show form task_qualitycheckhandle {taskid=1004,") && out.contains("[1002, 1, 16, 501, null]"));
    }

    @Test
    public void qc30_pointPassToggles() {
        // Failing row 1 clears its check info, swaps the all-pass label for the no-pass label, and
        // turns allpass off. Passing it again refills the default pass text and turns allpass back
        // on.
        Host h = open(1002).step("{\"set\":\"checksuccess\",\"value\":false,\"row\":1}");
        assertTrue(h.text(), h.text().endsWith("value checkinfo[1] = \n  visible false [allpasslabel]\n  visible true [nopasslabel]\n"
                + "  value allpass = false"));
        h.step("{\"set\":\"checksuccess\",\"value\":true,\"row\":1}");
        assertTrue(h.text(), h.text().contains("value checkinfo[1] = 质检合格") && h.text().endsWith("value allpass = true"));
    }

    @Test
    public void qc31_allPassSetsEveryRow() {
        // Setting allpass applies the value to every row. With two rows, false sets both
        // checksuccess values to false and nopassnum to "2". True resets the count to "0" and
        // refills the pass text.
        Host h = open(1002).step("{\"set\":\"allpass\",\"value\":false}");
        assertTrue(h.text(), h.text().contains("value checksuccess[0] = false") && h.text().contains("value checksuccess[1] = false")
                && h.view.getPageCache().get("nopassnum").equals("2"));
        h.step("{\"set\":\"allpass\",\"value\":true}");
        assertTrue(h.text(), h.text().contains("value checkinfo[1] = 质检合格") && h.view.getPageCache().get("nopassnum").equals("0"));
    }

    @Test
    public void qc32_rectifierThroughWorkloadPicker() {
        // The plain F7 on reformperson is cancelled. The workload picker opens modally instead,
        // for this task, its organisations and centre, excluding robots and flagged for
        // rectification. Closing it with 502 writes the person with a display name and caches
        // "502".
        Host h = open(1002).step("{\"f7\":\"reformperson\"}").step("{\"closed\":\"reformperson\",\"data\":502}");
        String out = h.text();
        assertTrue(out, out.contains("show form task_userworkload {operation=null, taskdis=[1002], taskdisParameters=[31,41], orgIDList=[20], "
                + "sscs=[10], isexceptrebots=true, isRectification=true, identity=sysadmin} Modal\n  f7 reformperson cancelled"));
        assertTrue(out, out.endsWith("value reformperson = 502(Bob)") && h.view.getPageCache().get("reformperson").equals("502"));
    }
}

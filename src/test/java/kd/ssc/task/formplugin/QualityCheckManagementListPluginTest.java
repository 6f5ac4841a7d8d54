/*
 * Exercises QualityCheckManagementListPlugin on the task_task list as user 1 in org 10, over the
 * QC fixture. list builds the bare scenario. opened replays creation, the filter panel and
 * binding, and selected adds a row selection. Tests then click toolbar items, answer confirmations
 * or close child forms. They assert on the host transcript and on rows printed with
 * QcFixture.print. The pool value, set in params or the page cache, decides which grid and buttons
 * a test sees.
 */
package kd.ssc.task.formplugin;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.servicehelper.log.LogServiceHelper;
import stub.Host;

public class QualityCheckManagementListPluginTest {

    /**
     * These are the field keys for the filter-panel step: filterInit lists the common filter
     * fields, fast the quick-filter fields and scheme the scheme-filter fields. qc02 checks which
     * of them survive for pool 0.
     */
    private static final String FILTERS = "{'filterInit':['sscid.id','usergroup.id','pooltype','taskcreatetime','receivetime',"
            + "'completetime','expirestate','billno','qualitysamplelibrary.number','qualitysamplelibrary.checkscheme.name'],"
            + "'fast':['expirestate','subject'],'scheme':['applytime','subject']}";

    private static Host list(String more) {
        // more is appended after params as further scenario members, so it must be empty or begin
        // with a comma.
        return QcFixture.start("'user':1,'org':10,'app':'ssc','plugin':'" + QualityCheckManagementListPlugin.class.getName()
                + "','form':'task_task','params':{'pooltype':['0']}" + more);
    }

    /** The list after the steps the host takes once the licence would pass: a new list, its filter panel, then binding. */
    private static Host opened(String pool) {
        return list(",'params':{'pooltype':['" + pool + "']}").step("{\"fire\":\"afterCreateNewData\"}").step(QcFixture.q(FILTERS))
                .step("{\"fire\":\"beforeBindData\"}");
    }

    private static Host selected(String pool, String ids) {
        return opened(pool).step("{\"select\":[" + ids + "]}");
    }

    @Test
    public void qc01_licenceRefusedBeforeCentreCheck() {
        // Without the open steps the host reports the open as cancelled. The menu-permission tip
        // must not appear, which shows the licence refusal comes first.
        String out = list("").text();
        assertTrue(out, out.contains("open cancelled") && !out.contains("无当前菜单权限"));
    }

    @Test
    public void qc02_openTrimsPanelAndToolbar() {
        Host h = opened("0").step("{\"queryByOr\":\"filtercontainerap\"}");
        String out = h.text();
        // The pool from params is kept in the page cache under pooltype.
        assertTrue(out, h.view.getPageCache().get("pooltype").equals("0"));
        assertTrue(out, !out.contains("filter expirestate") && !out.contains("filter billno") && !out.contains("filter receivetime")
                && out.contains("filter taskcreatetime"));
        assertTrue(out, out.contains("visible true [quality_discard, quality_delete, quality_assignimme, quality_assigntask,"));
        assertTrue(out, out.contains("fast filter by and"));
        // With isright cached as false before the filter-panel step, the list closes and another
        // form is shown.
        out = list("").step("{\"cache\":\"isright\",\"value\":\"false\"}").step(QcFixture.q(FILTERS)).text();
        assertTrue(out, out.contains("close\n  show form"));
    }

    @Test
    public void qc03_filterQualityTasksBySchemeAndGroups() {
        Host h = opened("0").step("{\"setFilter\":\"id\"}");
        // Newest first: tasks without a receive time last.
        assertTrue(h.text(), h.text().endsWith("filter qualitysamplelibrary > 0\n  list [id]\n    [1004]\n    [1002]\n    [1001]\n    [1003]"));
        // Caching scheme id 0 makes the id filter use smart scheme 62, which keeps only task 1003.
        // Caching identity groupleader then limits the list to group 81, and the assertion expects
        // no rows after that filter.
        String out = opened("0").step("{\"cache\":\"som_qualityCheckManager_schemeId\",\"value\":\"0\"}").step("{\"setFilter\":\"id\"}")
                .step("{\"cache\":\"identity\",\"value\":\"groupleader\"}").step("{\"setFilter\":\"id\"}").text();
        assertTrue(out, out.contains("filter qualitysamplelibrary.smartcheckscheme.id in [62]\n  list [id]\n    [1003]\n"));
        assertTrue(out, out.contains("filter usergroup in [81]\n  list [id]\n>") || out.endsWith("filter usergroup in [81]\n  list [id]"));
    }

    /**
     * Seeds a stored list design for task_taskhistory with a page size of 50 and five columns, so
     * the column step has a layout to rework. Through q, the backquotes become SQL quotes and the
     * escaped quotes become JSON quotes inside the stored text.
     */
    private static final String META = ",'sql':[\"INSERT INTO T_META_FORMDESIGN (FID,FNUMBER,FLISTDATA) VALUES (`1`,`task_taskhistory`,"
            + "`{\\'BillList\\':{\\'_Type_\\':\\'BillList\\',\\'Key\\':\\'billlistap\\',\\'EntityId\\':\\'task_taskhistory\\',\\'PageRow\\':50,"
            + "\\'Items\\':[{\\'_Type_\\':\\'ListColumn\\',\\'ListFieldKey\\':\\'subject\\'},{\\'_Type_\\':\\'ListColumn\\',\\'ListFieldKey\\':\\'completetime\\'},"
            + "{\\'_Type_\\':\\'ListColumn\\',\\'ListFieldKey\\':\\'applytime\\'},{\\'_Type_\\':\\'VoucherNoListColumn\\',\\'ListFieldKey\\':\\'vouchernolistcolumn\\'},"
            + "{\\'_Type_\\':\\'MergeListColumn\\',\\'Items\\':[{\\'_Type_\\':\\'ListColumn\\',\\'ListFieldKey\\':\\'personid.name\\'}]}]}}`)\"]";

    @Test
    public void qc04_gridColumnsPerPool() {
        // Pool 2 is cached after the filter step, and columns are requested twice before the
        // transcript is read.
        Host h = list(META).step("{\"fire\":\"afterCreateNewData\"}").step(QcFixture.q(FILTERS))
                .step("{\"cache\":\"pooltype\",\"value\":\"2\"}").step("{\"columns\":true}").step("{\"columns\":true}");
        String out = h.text();
        // Completed pool: history grid, subject a link, applytime hidden, voucher shown for the FI centre, handler merge hidden.
        assertTrue(out, out.contains("billlistap lists task_taskhistory\n  columns [subject link, completetime, applytime hidden, "
                + "vouchernolistcolumn, merge[personid.name] hidden]"));
        // The stored design's PageRow of 50 is expected in the user config saved under the admin
        // key.
        assertTrue(out, kd.bos.mvc.list.ListUserConfig.retrieve("qualitytask-admin").getPageRows() == 50);
    }

    @Test
    public void qc05_stateChoicesTrimmed() {
        // Of the seven state items only 9, 12, 16 and 15 remain, in the order given.
        String out = list("").step(QcFixture.q("{'compareTypes':'state','items':['1','9','12','16','99','15','0']}")).text();
        assertTrue(out, out.endsWith("compare items [9, 12, 16, 15]"));
    }

    @Test
    public void qc06_searchCachesAndSwitchesGrid() {
        // The search names pooltype as the current field with value 2, so the pool cache moves to
        // 2 and the grid switches to task_taskhistory. The completetime value x comes back as 63,
        // and the pause buttons are hidden.
        Host h = opened("0").step(QcFixture.q("{'search':{'customfilter':[{'FieldName':['pooltype'],'Value':['2']},"
                + "{'FieldName':['sscid.id'],'Value':['10']},{'FieldName':['billtype.id'],'Value':['41']},"
                + "{'FieldName':['completetime'],'Value':['x']}]},'current':{'FieldName':['pooltype'],'Value':['2']}}"));
        String out = h.text();
        assertTrue(out, h.view.getPageCache().get("pooltype").equals("2") && out.contains("billlistap lists task_taskhistory"));
        assertTrue(out, out.contains("{Value=[63], FieldName=[completetime]}") && out.contains("visible false [quality_pause, quality_cancelpause]"));
        // Making the centre the current field clears the bill type value. A scheme filter that
        // names the centre by name is then refused with the select-centre exception.
        out = opened("0").step(QcFixture.q("{'search':{'customfilter':[{'FieldName':['sscid.id'],'Value':['10']},"
                + "{'FieldName':['billtype.id'],'Value':['41']}]},'current':{'FieldName':['sscid.id'],'Value':['10']}}"))
                .step(QcFixture.q("{'search':{'schemefilter':[{'FieldName':['sscid.name'],'Value':['Centre1'],'Compare':['110']}]}}")).text();
        assertTrue(out, out.contains("{Value=[], FieldName=[billtype.id]}") && out.contains("exception: kd.bos.exception.KDBizException: 请选择共享中心。"));
    }

    @Test
    public void qc06_searchWithoutCurrentFieldName() {
        // An empty current object must not raise, and the pool in the custom filter still switches
        // the grid.
        String out = opened("0").step(QcFixture.q("{'search':{'customfilter':[{'FieldName':['pooltype'],'Value':['2']}]},'current':{}}")).text();
        assertTrue(out, !out.contains("exception") && out.contains("billlistap lists task_taskhistory"));
    }

    @Test
    public void qc07_f7sLimitedByCentre() {
        // Centre 10 limits bill types on ssccenter and groups on createorg. The usergroup.name F7
        // is cancelled with the select-centre tip.
        String out = opened("0").step("{\"filterF7\":\"billtype.id\"}").step("{\"filterF7\":\"usergroup.id\"}")
                .step("{\"filterF7\":\"usergroup.name\"}").text();
        assertTrue(out, out.contains("filter f7 billtype.id filters [ssccenter = 10] params {showDisabledCheckbox=false}"));
        assertTrue(out, out.contains("filter f7 usergroup.id filters [createorg = 10] params {groupOwnCtl=false, sscId=10}"));
        assertTrue(out, out.contains("tip: 请选择共享中心。\n  filter f7 usergroup.name filters [] cancelled"));
    }

    @Test
    public void qc08_refresh() {
        assertTrue(list("").step("{\"itemClick\":\"refresh\"}").text().endsWith("refresh billlistap"));
    }

    @Test
    public void qc09_deleteToBeDisTask() {
        // LOGGED is static and shared by every test, so it is cleared before the log is checked.
        LogServiceHelper.LOGGED.clear();
        // Deleting 1001 from library 7 lowers totalnum from 3 to 2. The plan finish time then
        // equals the receive time of task 1004 in the fixture.
        Host h = selected("0", "1001").step("{\"itemClick\":\"quality_delete\"}").step("{\"confirm\":\"deleteTask\"}");
        QcFixture.print(h, "{'entity':'task_qualitysamplelibrary','select':'id,totalnum,planfinishtime','filter':[['id','=',7]]}");
        String out = h.text();
        assertTrue(out, out.contains("success: 删除成功。") && out.contains("[7, 2, 2026-12-03 09:00:00]"));
        assertTrue(LogServiceHelper.LOGGED.toString(), LogServiceHelper.LOGGED.contains("task_task 删除任务: 任务单据编号B-1001，删除成功。"));
        // Task 1002 is in state 16, not 9 like task 1001, so confirming its delete is refused.
        out = selected("0", "1002").step("{\"confirm\":\"deleteTask\"}").text();
        assertTrue(out, out.endsWith("tip: 只有“待分配”状态的质检任务才可以被删除。"));
    }

    @Test
    public void qc10_assignNowReportsDispatchResult() {
        LogServiceHelper.LOGGED.clear();
        // The log entry and the failure tip are both expected for 1001, followed by a list
        // refresh. Task 1003, in state 12, is refused before any confirmation.
        String out = selected("0", "1001").step("{\"itemClick\":\"quality_assignimme\"}").step("{\"confirm\":\"btnassigntask\"}").text();
        assertTrue(out, out.contains("confirm btnassigntask") && out.contains("error: 质检任务分配失败。请检查员工在岗情况和任务分配规则配置。\n  refresh"));
        assertTrue(LogServiceHelper.LOGGED.toString(), LogServiceHelper.LOGGED.contains("task_task 立即分配: 任务单据编号B-1001，立即分配成功。"));
        assertTrue(selected("0", "1003").step("{\"itemClick\":\"quality_assignimme\"}").text().endsWith("tip: 仅待分配状态的质检任务支持分配。"));
    }

    @Test
    public void qc11_assignThroughWorkloadPicker() {
        // The closed data gives the person and the group joined by an underscore. Task 1001 then
        // carries person 501, group 81, pool 1 and state 16, its state label becomes ,3,, and an
        // operation record names 501.
        Host h = selected("0", "1001").step("{\"itemClick\":\"quality_assigntask\"}")
                .step("{\"closed\":\"distributetask\",\"data\":\"501_81\"}");
        QcFixture.print(h, "{'entity':'task_task','select':'id,state,pooltype,personid,usergroup,statelabel','filter':[['id','=',1001]]}");
        QcFixture.print(h, "{'sql':'SELECT FTASKID,FOPERATION,FACTIONOBJECT FROM t_tk_qcoperationrecord'}");
        String out = h.text();
        assertTrue(out, out.contains("show form task_userworkload {operation=null, taskdis=[1001], taskdisParameters=[31,41], "
                + "orgIDList=[20], sscs=[10], isexceptrebots=true, isRectification=false, identity=sysadmin} Modal"));
        assertTrue(out, out.contains("success: 质检任务已成功分配。") && out.contains("[1001, 16, 1, 501, 81, ,3,]") && out.contains("[1001, 1, 501]"));
    }

    @Test
    public void qc12_reassignKeepsState() {
        // Reassigning 1002 to person 502 keeps state 16 and pool 1, and orignalperson also reads
        // 502. Task 1001, still in state 9, is refused.
        Host h = selected("1", "1002").step("{\"itemClick\":\"quality_returnassigntask\"}")
                .step("{\"closed\":\"redistributetask\",\"data\":\"502_81\"}");
        QcFixture.print(h, "{'entity':'task_task','select':'id,state,pooltype,personid,orignalperson','filter':[['id','=',1002]]}");
        String out = h.text();
        assertTrue(out, out.contains("success: 质检任务重分配成功。") && out.contains("[1002, 16, 1, 502, 502]"));
        assertTrue(selected("1", "1001").step("{\"itemClick\":\"quality_returnassigntask\"}").text()
                .endsWith("tip: 只有处理中环节的任务才允许重分配，请重新选择。"));
    }

    @Test
    public void qc13_qingAnalysisGetsGridFilter() {
        // The analysis form receives the grid's current filter, the pool, the user id and the page
        // id.
        String out = opened("0").step("{\"itemClick\":\"quality_qingviewlist\"}").text();
        assertTrue(out, out.contains("show form task_administrateqing {qFilter=1 = 1 AND (qualitysamplelibrary > 0), billFormId=task_task, "
                + "pooltype=0, personid=1, pageId="));
    }

    @Test
    public void qc14_export() {
        // Export ends by invoking the select-fields export operation.
        assertTrue(opened("0").step("{\"itemClick\":\"quality_export\"}").text().endsWith("invoke exportlistbyselectfields"));
    }

    @Test
    public void qc15_viewImage() {
        // The photo button is shown for 1002, but the task has no image number, so the click only
        // tips. The second scenario gives every task an image number and scripts the image
        // service's reply, so the click opens the returned address.
        String out = selected("1", "1002").step("{\"itemClick\":\"quality_viewphoto\"}").text();
        assertTrue(out, out.contains("visible true [quality_viewphoto]") && out.endsWith("tip: 该单据没有影像。"));
        out = QcFixture.start("'user':1,'org':10,'plugin':'" + QualityCheckManagementListPlugin.class.getName() + "','form':'task_task',"
                + "'replies':{'ImageService.getImageUrl':'http://img/IMG-1'},'sql':['UPDATE t_tk_task SET FIMAGENUMBER = `IMG-1`']")
                .step("{\"fire\":\"afterCreateNewData\"}").step(QcFixture.q(FILTERS)).step("{\"select\":[1002]}")
                .step("{\"itemClick\":\"quality_viewphoto\"}").text();
        assertTrue(out, out.endsWith("open url http://img/IMG-1"));
    }

    @Test
    public void qc16_recycleCheckingTasks() {
        // Recycling 1002 sets state 12, pool 0 and person 0. It drops 3 from the state label,
        // leaving ,1,, and sets expirestate to 1. Task 1004, in state 19, is refused.
        Host h = selected("1", "1002").step("{\"itemClick\":\"quality_recycle\"}").step("{\"confirm\":\"btnrecycle\"}");
        QcFixture.print(h, "{'entity':'task_task','select':'id,state,pooltype,personid,statelabel,expirestate','filter':[['id','=',1002]]}");
        String out = h.text();
        assertTrue(out, out.contains("success: 任务回收成功1条。") && out.contains("[1002, 12, 0, 0, ,1,, 1]"));
        assertTrue(selected("1", "1004").step("{\"itemClick\":\"quality_recycle\"}").text().endsWith("tip: 请选择待质检状态的质检任务进行回收。"));
    }

    @Test
    public void qc17_cancelRecycleBySchemeDisMethod() {
        // Task 1003 belongs to library 8, whose smart scheme 62 has dismethod 1. Cancelling the
        // recycle moves it from state 12 to 9.
        Host h = selected("0", "1003").step("{\"itemClick\":\"quality_cancelrecycle\"}").step("{\"confirm\":\"btncancelrecycle\"}");
        QcFixture.print(h, "{'entity':'task_task','select':'id,state','filter':[['id','=',1003]]}");
        assertTrue(h.text(), h.text().contains("success: 取消回收成功1条。") && h.text().contains("[1003, 9]"));
        assertTrue(selected("0", "1001").step("{\"itemClick\":\"quality_cancelrecycle\"}").text().endsWith("tip: 请选择回收状态的质检任务取消回收。"));
    }

    @Test
    public void qc18_pauseOpensReasonDialog() {
        // The dialog gets the ids in ascending order even though they were selected as 1004,1002.
        // Its closing digest and error text are shown as one error, followed by a refresh.
        String out = selected("1", "1004,1002").step("{\"itemClick\":\"quality_pause\"}")
                .step(QcFixture.q("{'closed':'action_quality_pause','data':{'digest':'共2条任务，暂挂成功1条，失败1条。','errorMsg':'B-1004'}}")).text();
        assertTrue(out, out.contains("show form task_qcpendingreasonsel {taskIds=[1002, 1004]} Modal"));
        assertTrue(out, out.endsWith("error: 共2条任务，暂挂成功1条，失败1条。\nB-1004\n  refresh billlistap"));
        assertTrue(selected("1", "1004").step("{\"itemClick\":\"quality_pause\"}").text().endsWith("tip: 请选择待质检、待整改或待复核的质检任务。"));
    }

    @Test
    public void qc19_cancelPause() {
        // Cancelling the pause on 1004 needs no confirmation and moves it from state 19 back to
        // 16.
        Host h = selected("1", "1004").step("{\"itemClick\":\"quality_cancelpause\"}");
        QcFixture.print(h, "{'entity':'task_task','select':'id,state','filter':[['id','=',1004]]}");
        assertTrue(h.text(), h.text().contains("success: 共1条任务，取消暂挂成功1条，失败0条。\n  refresh billlistap") && h.text().contains("[1004, 16]"));
    }

    @Test
    public void qc20_discardMovesToHistory() {
        // Discarding 1001 moves it into task_taskhistory with state 15 and pool 2, and raises
        // library 7's completednum from 0 to 1. Task 1002 is refused.
        Host h = selected("0", "1001").step("{\"itemClick\":\"quality_discard\"}").step("{\"confirm\":\"btndiscard\"}");
        QcFixture.print(h, "{'entity':'task_taskhistory','select':'id,state,pooltype','filter':[['id','=',1001]]}");
        QcFixture.print(h, "{'entity':'task_qualitysamplelibrary','select':'id,completednum','filter':[['id','=',7]]}");
        String out = h.text();
        assertTrue(out, out.contains("success: 任务废弃成功1条。") && out.contains("[1001, 15, 2]") && out.contains("[7, 1]"));
        assertTrue(selected("1", "1002").step("{\"itemClick\":\"quality_discard\"}").text().endsWith("tip: 仅待分配环节的质检任务支持废弃。"));
    }

    @Test
    public void qc21_subjectOpensCheckPage() {
        // The second hyperlink click runs with an empty selection, which produces the
        // choose-a-task tip.
        String out = selected("1", "1002").step("{\"hyperlink\":\"subject\"}").step("{\"select\":[]}").step("{\"hyperlink\":\"subject\"}").text();
        assertTrue(out, out.contains("show form task_qualitycheckhandle {taskid=1002, ishistory=false, state=16, pooltype=1, sscid=10, "
                + "sampralibid=7, invoker=qualitycheckmanagelist, isnext=false} MainNewTabPage"));
        assertTrue(out, out.contains("tip: 请选择要查看的质检任务。"));
    }

    @Test
    public void qc22_openedBillGetsCentre() {
        // The centre cached under sscid is passed to the opened bill as a custom parameter.
        String out = list("").step("{\"cache\":\"sscid\",\"value\":\"10\"}").step("{\"showBill\":1001}").text();
        assertTrue(out, out.endsWith("show form task_task {sscid=10} null pk 1001"));
    }
}

/*
 * Tests the main task approval page against a scripted host. The fixture holds one processing task
 * of centre 501 for user 10 on a daily reimbursement bill. open merges extra rows, page
 * parameters, service replies and scenario keys into one scenario, then marks the bill page as
 * loaded. Each test sends clicks, field sets, dialog closes and callbacks. It then checks the
 * transcript, the page cache, or the task, history and state-change rows printed back. The tests
 * cover every approval operation: agree, reject, pause, rescan, return and their cancellations,
 * plus the toolbar actions around them.
 */
package kd.ssc.task.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Host;

public class TaskApproveFormPluginTest {

    /** A task of centre 501 in the processing pool (state "1"), for user 10, on bill 40000000001. */
    private static final String ROWS = "'bos_user':[{'id':10,'name':'Tom'}],'bos_org':[{'id':501,'name':'SSC'}],"
            + "'task_tasktype':[{'id':30000000001,'name':'初审'}],'task_externalerp':[{'id':701,'number':'XINGHAN'}],"
            + "'bos_entityobject':[{'id':'er_dailyreimbursebill','number':'er_dailyreimbursebill'}],"
            + "'task_taskbill':[{'id':20000000001,'externalerp':701,'bindbill':'er_dailyreimbursebill',"
            + "'entryentity':[{'tasktype':30000000001,'childpkid':80000000001}]}],"
            + "'task_taskbill_child':[{'id':80000000001,'billtype':20000000001,'tasktype':30000000001}],"
            + "'er_dailyreimbursebill':[{'id':40000000001,'billno':'BX-001'}],'task_appropinions':[{'id':61,'number':'01','opinions':'同意',"
            + "'sscid':501,'isleaf':'1','isdisplay':'1','approvaloperation':'0'},{'id':62,'number':'02','opinions':'单据齐全','sscid':501}],"
            + "'task_task':[{'id':10000000001,'sscid':501,'billid':'40000000001','billnumber':'er_dailyreimbursebill',"
            + "'billno':'BX-001','billtype':20000000001,'tasktypeid':30000000001,'state':'1','pooltype':'1','personid':10,"
            + "'assignid':'90000000001'}]";
    /**
     * These are the parameters the page is opened with. Tests append more parameters after them,
     * each starting with a comma, which can override values such as state or pooltype.
     */
    private static final String PARAMS = "'billid':'40000000001','billnumber':'er_dailyreimbursebill','taskid':10000000001,"
            + "'billtypeid':20000000001,'tasktypeid':30000000001,'sscid':501,'state':'1','pooltype':'1','pooltype-mytask':'1'";

    /**
     * Lets the scenario text be written with single quotes. Every quote becomes a double quote, so
     * values must not contain an apostrophe themselves.
     */
    private static String q(String s) {
        return s.replace('\'', '"');
    }

    /**
     * Opens the page with extra rows and parameters (decision item empty, the form's default); the bill page has loaded
     * (it resets SSC_FORM_ISLOAD).
     */
    static Host open(String rows, String params) {
        return open(rows, params, "");
    }

    /** ... with other apps' replies (the task service saves check points). */
    private static Host open(String rows, String params, String replies) {
        return open(rows, params, replies, "");
    }

    /** ... with other scenario keys (e.g. "sql", in plain JSON). */
    private static Host open(String rows, String params, String replies, String keys) {
        // Always supplies a successful reply for saving check points. Extra replies are appended
        // after it. keys is spliced in before the q conversion, so it must already be plain JSON
        // with double quotes.
        Host h = Host.start("{\"user\":10" + keys + q(",'rows':{" + ROWS + rows + "},'replies':{'ITaskService.saveArtiCheckPointInfo':"
                + "{'success':'true'}" + replies + "},'plugin':'kd.ssc.task.formplugin.TaskApproveFormPlugin',"
                + "'form':'task_approve','params':{" + PARAMS + params + "}}"));
        // Without this cache write, clicks are refused with the page-not-loaded message, as the
        // first half of ta05 shows.
        return h.step(q("{'cache':'SSC_FORM_ISLOAD','value':'false'}"));
    }

    private static String rows(Host h, String entity, String select) {
        // Prints the selected columns of every row of the entity and joins them into lines. The
        // last line is the header, so an empty table ends with "[id]".
        return String.join("\n", h.print(com.alibaba.fastjson.JSON.parseObject(q("{'entity':'" + entity + "','select':'" + select + "'}"))));
    }

    @Test
    public void ta01_openCachesParamsAndShowsBill() {
        // Opening caches the task id and shows the assist page. It shows the bill in a container
        // in SUBMIT mode, clears the opinion and keeps the audit split open.
        Host h = open("", "");
        String t = h.text();
        assertEquals("10000000001", h.view.getPageCache().get("taskid"));
        assertTrue(t, t.contains("show form task_approve_assist") && t.contains("show form er_dailyreimbursebill")
                && t.contains("InContainer pk 40000000001 SUBMIT"));
        assertTrue(t, t.contains("value opinion = ") && t.contains("split auditsplitcontainer up hidden false"));
    }

    @Test
    public void ta01_embeddedBillOpensInIframe() {
        // An embedded bill is shown in the iframe instead of an in-page form.
        String t = open("", ",'isembed':true").text();
        assertTrue(t, t.contains("iframe iframeap src"));
    }

    @Test
    public void ta05_clicksWaitForLoadAndCancelledTask() {
        // Started without the SSC_FORM_ISLOAD reset, so a save is refused until the bill page
        // reports itself loaded.
        Host h = Host.start(q("{'user':10,'rows':{" + ROWS + "},'plugin':'kd.ssc.task.formplugin.TaskApproveFormPlugin',"
                + "'form':'task_approve','params':{" + PARAMS + "}}"));
        assertTrue(h.step(q("{'click':'save'}")).text().contains("页面加载未完成"));
        // A history row with state 5 for this task makes the save report that the task was
        // cancelled.
        h = open(",'task_taskhistory':[{'id':5,'sourcetaskid':10000000001,'state':'5'}]", "");
        String t = h.step(q("{'click':'save'}")).text();
        assertTrue(t, t.contains("当前任务状态已被更新为“取消”"));
    }

    @Test
    public void ta15_agreeSubmitMovesTaskToHistory() {
        // With approveop "1", a submit removes the task from task_task and adds a history row with
        // state 3 and the default agree opinion. It then closes the page.
        Host h = open("", ",'approveop':'1'").step(q("{'click':'submit'}"));
        String t = h.text();
        assertTrue(t, t.endsWith("close"));
        assertTrue(rows(h, "task_task", "id"), rows(h, "task_task", "id").endsWith("[id]"));
        String his = rows(h, "task_taskhistory", "sourcetaskid,state,apprevalmessage");
        assertTrue(his, his.contains("[10000000001, 3, 同意]"));
    }

    @Test
    public void ta15_rejectNeedsReason() {
        // Rejecting (approveop "2") without a withdrawal reason stops at the prompt for one.
        Host h = open("", ",'approveop':'2'").step(q("{'click':'submit'}"));
        assertTrue(h.text(), h.text().contains("请录入“批退原因”。"));
    }

    @Test
    public void ta20_pauseOnEmbeddedBill() {
        // Operation 3 needs a text and at least one pending reason. After a submit, the task is at
        // state 0 and the change is logged as operation 3 from state 1 to 0.
        Host h = open(",'task_pendingreason':[{'id':71,'name':'缺票'}]", ",'isembed':true");
        String t = h.step(q("{'set':'operationgroupfield','value':'3'}")).step(q("{'set':'pendingopinion','value':'缺发票'}"))
                .step(q("{'set':'pendingopinions','value':[71]}")).step(q("{'click':'submit'}")).text();
        assertTrue(t, t.contains("暂挂成功。") && t.endsWith("close"));
        assertTrue(rows(h, "task_task", "state").contains("[0]"));
        String sc = rows(h, "task_statechange", "jobid,oldjobstate,newjobstate,operation,message");
        assertTrue(sc, sc.contains("[10000000001, 1, 0, 3, 缺发票]"));
    }

    @Test
    public void ta21_rescanOnEmbeddedBill() {
        // The image service reports image IMG1 in state 2. A submit with operation 4 and a rescan
        // text succeeds and logs operation 5 with that text.
        Host h = open("", ",'isembed':true", ",'ImageService.getImageInfoInside':{'imageNo':'IMG1','imageState':'2'}");
        String t = h.step(q("{'set':'operationgroupfield','value':'4'}")).step(q("{'set':'rescanopinion','value':'影像模糊'}"))
                .step(q("{'click':'submit'}")).text();
        assertTrue(t, t.contains("退回重扫成功") && t.endsWith("close"));
        String sc = rows(h, "task_statechange", "jobid,operation,message");
        assertTrue(sc, sc.contains("[10000000001, 5, 影像模糊]"));
    }

    /** Reasons of centre 501: withdrawal 81 and rescan reasons 91, 92 (92 only for another bill type). */
    private static final String REASONS = ",'task_withdrawal':[{'id':81,'name':'金额错误','createorg':501}],"
            + "'task_rescanreason':[{'id':91,'name':'影像模糊','createorg':501},{'id':92,'name':'缺页','createorg':501,"
            + "'entryentity':[{'billtype':5}]}],'task_pendingreason':[{'id':71,'name':'缺票','createorg':501}]";

    @Test
    public void ta06_opinionPickedFromCommonOpinions() {
        // The opinion picker lists only opinions of centre 501. Choosing 61 and 62 writes them as
        // one numbered line each.
        Host h = open("", "");
        String t = h.step(q("{'click':'opinion'}")).text();
        assertTrue(t, t.contains("list task_appropinions filter [sscid = 501"));
        t = h.step(q("{'listClosed':'chooseOpinion','rows':[61,62]}")).text();
        assertTrue(t, t.contains("value opinion = 1. 同意\n2. 单据齐全"));
    }

    @Test
    public void ta07_withdrawalReasonsListedAndCached() {
        // Withdrawal reasons are limited to the centre's enabled ones. The chosen names fill the
        // withdrawal field and their ids are cached as "[81]".
        Host h = open(REASONS, "");
        String t = h.step(q("{'click':'withdrawal'}")).text();
        assertTrue(t, t.contains("list task_withdrawal filter [id in [81], createorg = 501, enable = 1]"));
        h.step(q("{'closed':'reWithdrawal','data':{'withdrawalids':[81]}}"));
        assertEquals("金额错误", h.view.getModel().getValue("withdrawal"));
        assertEquals("[81]", h.view.getPageCache().get("withdrawal"));
    }

    @Test
    public void ta08_rescanReasonsKeepTheLastChoice() {
        // After 91 is chosen, reopening the rescan list pre-selects 91, so the last choice is
        // kept.
        Host h = open(REASONS, "");
        h.step(q("{'closed':'reRescan','data':{'rescanids':[91]}}"));
        assertEquals("影像模糊", h.view.getModel().getValue("rescanopinion"));
        String t = h.step(q("{'click':'rescanopinion'}")).text();
        assertTrue(t, t.contains("task_approvalrescan") && t.contains("filter [id in [91], createorg = 501") && t.contains("selected [91]"));
    }

    @Test
    public void ta09_pendingReasonF7Filtered() {
        // The pending-reason F7 shows only visible reasons of centre 501.
        String t = open(REASONS, "").step(q("{'f7':'pendingopinions'}")).text();
        assertTrue(t, t.contains("custom [id in [71], createorg = 501, hidden = 0]"));
    }

    /** Decision item 95 enabled for the task's centre, bill type and task type. */
    private static final String DECISIONS = ",'task_decisionitem':[{'id':95,'name':'金额超标','decisionvalue':'R1','createorg':501}],"
            + "'task_decisionitem_re':[{'id':96,'ssccenter':501,'billtypeid':20000000001,'tasktypeid':30000000001,'decisionitem':95}]";

    @Test
    public void ta10_decisionItemF7LimitedToRelatedItems() {
        // The decision-item F7 shows only items linked to this centre, bill type and task type
        // through task_decisionitem_re, and created by centre 501.
        String t = open(DECISIONS, "").step(q("{'f7':'curdecisionitem'}")).text();
        assertTrue(t, t.contains("custom [id in [95] AND (createorg = 501)]"));
    }

    @Test
    public void ta11_operationShowsItsFields() {
        // Each operation shows its own set of fields. Operation 2 shows the opinion, decision and
        // withdrawal fields. Operation 3 shows the pending fields.
        Host h = open("", "");
        String t = h.step(q("{'set':'operationgroupfield','value':'2'}")).text();
        assertTrue(t, t.contains("visible true [opinion, decisionitem, withdrawal, innermsg, save, submit, submitandnext, attachment]"));
        t = h.step(q("{'set':'operationgroupfield','value':'3'}")).text();
        assertTrue(t, t.contains("visible true [pendingopinion, pendingopinions, save, submit, submitandnext, attac, attachment]"));
    }

    @Test
    public void ta12_decisionTwoNeedsItemAndDefaultsRejectNode() {
        // Decision "2" shows curdecisionitem as required and caches isMustInput "0". Choosing item
        // 95 takes the first reject node from the workflow reply as the default and caches its id.
        // Decision "1" hides the item again and clears it.
        Host h = open(DECISIONS, "", ",'WorkflowService.getRejectNodes':[{'itemId':'N1','name':'部门经理'}]");
        String t = h.step(q("{'set':'decisionitem','value':'2'}")).text();
        assertTrue(t, t.contains("visible true [curdecisionitem]") && t.contains("must input curdecisionitem true"));
        assertEquals("0", h.view.getPageCache().get("isMustInput"));
        h.step(q("{'set':'curdecisionitem','value':95}"));
        assertEquals("部门经理", h.view.getModel().getValue("decisionrejection"));
        assertEquals("N1", h.view.getPageCache().get("nodeItemId"));
        t = h.step(q("{'set':'decisionitem','value':'1'}")).text();
        assertTrue(t, t.contains("visible false [curdecisionitem]") && t.contains("value curdecisionitem = null"));
    }

    @Test
    public void ta13_rejectNodeChosenInDialog() {
        // Opening the reject-node dialog passes the task, the item's decision value and the
        // current node id, which is still null because getRejectNodes got no reply. The dialog's
        // JSON reply replaces both the node name and the cached node id.
        Host h = open(DECISIONS, "");
        h.step(q("{'set':'curdecisionitem','value':95}"));
        String t = h.step(q("{'click':'decisionrejection'}")).text();
        assertTrue(t, t.contains("show form task_decisionrejection {taskId=10000000001, decisionValue=R1, nodeItemId=null}"));
        h.step(q("{'closed':'reDecisionRejection','data':'{\\'nodeItemId\\':\\'N2\\',\\'nodeShowName\\':\\'财务\\'}'}"));
        assertEquals("财务", h.view.getModel().getValue("decisionrejection"));
        assertEquals("N2", h.view.getPageCache().get("nodeItemId"));
    }

    @Test
    public void ta14_saveThroughTaskServiceAndLogs() {
        // A save goes through taskApproveBySave. On success the opinion is cached as
        // apprevalmessage_success and an operation log is written. On failure the reply's message
        // is shown with its own type.
        Host h = open("", ",'approveop':'1'", ",'ITaskService.taskApproveBySave':{'success':'true'}");
        String t = h.step(q("{'click':'save'}")).text();
        assertTrue(t, t.contains("success: 保存成功。"));
        assertEquals("同意", h.view.getPageCache().get("apprevalmessage_success"));
        assertTrue(kd.bos.servicehelper.log.LogServiceHelper.LOGGED.toString().contains("保存: 任务“保存”操作。"));
        h = open("", "", ",'ITaskService.taskApproveBySave':{'success':'false','msg':'任务已被处理','msgType':'error'}");
        assertTrue(h.step(q("{'click':'save'}")).text().contains("error: 任务已被处理"));
    }

    @Test
    public void ta22_cancelPauseRestoresAgree() {
        // This task row overrides the fixture's task with a paused state "0".
        String paused = ",'task_task':[{'id':10000000001,'sscid':501,'billid':'40000000001','billtype':20000000001,"
                + "'tasktypeid':30000000001,'state':'0','pooltype':'1','personid':10}]";
        // Cancelling a pause on a task that is not paused is refused.
        Host h = open(paused.replace("'state':'0'", "'state':'1'"), ",'state':'1'");
        assertTrue(h.step(q("{'click':'cancelpending'}")).text().contains("只有“暂挂”状态的任务可取消暂挂。"));
        // Cancelling a pause on the paused task calls taskApproveByCancelPend. It resets the
        // operation to 1, re-enables the voucher buttons and caches state "1".
        h = open(paused, ",'state':'0'", ",'ITaskService.taskApproveByCancelPend':{'success':'true'}");
        String t = h.step(q("{'click':'cancelpending'}")).text();
        assertTrue(t, t.contains("success: 取消暂挂成功。") && t.contains("value operationgroupfield = 1")
                && t.contains("enable true [previewvoucher, checkvoucher, savevoucher, deletevoucher]"));
        assertEquals("1", h.view.getPageCache().get("state"));
    }

    @Test
    public void ta23_cancelRescanRecordsChange() {
        String rescan = ",'task_task':[{'id':10000000001,'sscid':501,'billid':'40000000001','billtype':20000000001,"
                + "'tasktypeid':30000000001,'state':'2','pooltype':'1','personid':10}]";
        // The task is in rescan state "2" and the image reply reports state 3. Cancelling logs
        // change operation 20 and sets the task's approveop back to "1".
        Host h = open(rescan, ",'state':'2'", ",'ImageService.getImageInfoInside':{'imageNo':'IMG1','imageState':'3'}");
        String t = h.step(q("{'click':'cancelrescan'}")).text();
        assertTrue(t, t.contains("success: 取消退扫成功"));
        assertTrue(rows(h, "task_statechange", "jobid,operation").contains("[10000000001, 20]"));
        assertTrue(rows(h, "task_task", "approveop").contains("[1]"));
    }

    @Test
    public void ta24_nextTaskOpensTheUsersNextTask() {
        // With only the current task, there is no next task and a tip is shown.
        String t = open("", "").step(q("{'click':'nexttask'}")).text();
        assertTrue(t, t.contains("tip: 没有下一条任务。"));
        // Supplies a task_task list with the fixture task renamed to 10000000002, followed by the
        // current task. A click then opens the page for 10000000002 and closes this one.
        t = open(ROWS.substring(ROWS.indexOf(",'task_task'")).replace("10000000001,'sscid'", "10000000002,'sscid'")
                .replace("}]", "},{'id':10000000001,'sscid':501,'billid':'40000000001','state':'1','pooltype':'1','personid':10}]"), "")
                .step(q("{'click':'nexttask'}")).text();
        assertTrue(t, t.contains("show form task_approve {") && t.contains("taskid=10000000002") && t.endsWith("close"));
    }

    @Test
    public void ta25_importConfirmReasonsIntoOpinion() {
        // The imported confirm reasons are numbered and appended below the existing opinion. The
        // combined text is also cached as the success opinion.
        Host h = open("", ",'approveop':'1'", ",'IDISchemaResultQueryService.queryConfirmReasons':['发票已核对','金额一致']");
        h.step(q("{'click':'importconfirmreason'}"));
        assertEquals("同意\n1. 发票已核对\n2. 金额一致", h.view.getModel().getValue("opinion"));
        assertEquals("同意\n1. 发票已核对\n2. 金额一致", h.view.getPageCache().get("apprevalmessage_success"));
    }

    @Test
    public void ta26_foldAndUnfoldOperations() {
        Host h = open("", "");
        // Unfolding shows the pause and rescan operations, hides the unfold button and reports an
        // observation event.
        String t = h.step(q("{'click':'unfoldapproveop'}")).text();
        assertTrue(t, t.contains("visible true [op_pending, op_rescan]") && t.contains("visible false [unfoldapproveop]"));
        assertTrue(kd.bos.government.observe.ObserveReporter.RECORDS.toString().contains("ssc_openTaskApprove"));
    }

    @Test
    public void ta27_checkpointLabelTabsAndScroll() {
        Host h = open("", "");
        // Clicking the check-point count switches to the assist tab and schedules a client
        // call-back. Returning to the approve tab and running that call-back refreshes the count
        // label and sends an action to the assist page.
        String t = h.step(q("{'click':'itemcount'}")).text();
        assertTrue(t, t.contains("tab tabmode active tabmode_assist") && t.contains("client call-back activeCheckpoint"));
        t = h.step(q("{'tabSelected':'tabmode','page':'tabmode_approve'}")).step(q("{'clientCallBack':'activeCheckpoint'}")).text();
        assertTrue(t, t.contains("label itemcount = 0项") && t.endsWith("send form action task_approve_assist"));
    }

    @Test
    public void ta28_imageViewerEditableForMyPendingTask() {
        // A task of the current user in the processing pool opens the image URL from the image
        // service.
        String t = open("", ",'imageNumber':'IMG1'", ",'ImageService.getImageUrl':'http://img/IMG1'")
                .step(q("{'itemClick':'bar_image'}")).text();
        assertTrue(t, t.contains("open url http://img/IMG1"));
    }

    @Test
    public void ta29_flowchartOfTheBill() {
        String t = open("", "").step(q("{'itemClick':'viewflowchart'}")).text();
        // The flowchart action must name some process followed by the bill id 40000000001.
        assertTrue(t, t.matches("(?s).*\\n  flowchart \\S+ 40000000001(\\n.*)?"));
    }

    @Test
    public void ta30_billToolbarClickReplayedOnBillPage() {
        // FormService replies with a batch of actions as a JSON string. The cached key, number and
        // toolbar let the proxy button billbar1 replay a click on the bill page. The returned
        // actions are sent back to the client.
        Host h = open("", "", ",'FormService.batchInvokeAction':'[{\\'a\\':\\'showMessage\\'}]'");
        h.step(q("{'cache':'billbar1_key','value':'bar_print'}")).step(q("{'cache':'billbar1_number','value':'print'}"))
                .step(q("{'cache':'billbar1_toolbar','value':'tbmain'}"));
        String t = h.step(q("{'itemClick':'billbar1'}")).text();
        assertTrue(t, t.contains("client action sendDynamicFormAction {pageId=") && t.contains("actions=[{a=showMessage}]"));
    }

    @Test
    public void ta31_fixDataRerunsPassForAdmin() {
        // The fix-data button stays visible for admin. Running it redoes the agree path: a history
        // row with state 3 and a history change with operation 1 by user 10.
        Host h = open("", ",'from':'admin','approveop':'1'");
        assertTrue(!h.text().contains("visible false [fixdata]"));
        String t = h.step(q("{'itemClick':'fixdata'}")).text();
        assertTrue(t, t.contains("op log 修复数据: taskId=10000000001"));
        assertTrue(rows(h, "task_taskhistory", "sourcetaskid,state").contains("[10000000001, 3]"));
        assertTrue(rows(h, "task_statechangehis", "operation,operatorid").contains("[1, 10]"));
    }

    /** The task's workflow assignment 90000000001 allows circulation and add-sign. */
    private static final String WF = ",'WorkflowService.findTaskById':{'90000000001':{'control':'{\\'circulate\\':\\'true\\'}'}},"
            + "'TaskService.canAddSign':true";

    @Test
    public void ta03_toolbarFollowsWorkflowAssignment() {
        // By default the bill proxy button is hidden, circulation is shown, and add-sign is hidden
        // although canAddSign replies true.
        String t = open("", "", WF).text();
        assertTrue(t, t.contains("visible false [billbar1]") && !t.contains("visible false [btncirculation]")
                && t.contains("visible false [btnaddsign]"));
        // Takes just the task_taskbill entry of ROWS and adds createtaskmodel "1". With that,
        // add-sign becomes visible.
        t = open(ROWS.substring(ROWS.indexOf(",'task_taskbill'"), ROWS.indexOf(",'task_taskbill_child'"))
                .replace("'externalerp'", "'createtaskmodel':'1','externalerp'"), "", WF).text();
        assertTrue(t, t.contains("visible true [btnaddsign]"));
    }

    @Test
    public void ta32_circulateAndCirculationLog() {
        Host h = open("", "", WF);
        // Circulation and its log both use the workflow task id 90000000001. A close with data 3
        // reports that three contacts were reached.
        String t = h.step(q("{'itemClick':'btncirculation'}")).step(q("{'closed':'showCirculationPage','data':3}"))
                .step(q("{'itemClick':'circulatelog'}")).text();
        assertTrue(t, t.contains("show form task_taskcirculation {taskid=90000000001}") && t.contains("已成功传阅至3名联系人。")
                && t.contains("show form task_taskcirculationlog {taskId=90000000001}"));
    }

    @Test
    public void ta33_addSignDialogAndSuccess() {
        Host h = open("", "", WF);
        // A parent view is needed because the add-sign success message is shown on the parent page
        // before this page closes.
        h.view.setParentView(new kd.bos.form.IFormView(new kd.bos.form.FormShowParameter()));
        String t = h.step(q("{'itemClick':'btnaddsign'}")).text();
        assertTrue(t, t.contains("show form wf_addsign {taskId=90000000001, circulateModel={circulateWhenMatch=true}, "
                + "allowRejectAndGoBack=false, advAppSchemeModel={advAppSchemeWhenMatch=false}}"));
        t = h.step(q("{'closed':'call_back_add_sign','data':{'addsignsucces':'addsignsucces','addsigntype':'1'}}")).text();
        assertTrue(t, t.endsWith("  parent: success: 加签成功。\n  close"));
    }

    @Test
    public void ta16_embeddedAgreePostsAuditToBill() {
        // Agreeing on an embedded bill posts an audit message to the iframe instead of approving
        // directly. Rejecting without an opinion stops at the opinion prompt.
        Host h = open("", ",'isembed':true,'approveop':'1'");
        String t = h.step(q("{'click':'submit'}")).text();
        assertTrue(t, t.contains("iframe iframeap post kdcc_bill_audit * "));
        t = open("", ",'isembed':true,'approveop':'2'").step(q("{'click':'submit'}")).text();
        assertTrue(t, t.contains("请录入审批意见。"));
    }

    @Test
    public void ta17_embeddedRejectSavesReasonsAndPostsNoPass() {
        // An embedded reject with decision "1" saves the not-passed record with type 1 and
        // withdrawal 81. It saves the task's withdrawal row, then posts the no-pass message to the
        // iframe.
        Host h = open(REASONS, ",'isembed':true,'approveop':'2','decisionitem':'1'");
        h.step(q("{'closed':'reWithdrawal','data':{'withdrawalids':[81]}}")).step(q("{'set':'opinion','value':'金额不符'}"));
        String t = h.step(q("{'click':'submit'}")).text();
        assertTrue(t, t.contains("iframe iframeap post kdcc_bill_nopass"));
        assertTrue(rows(h, "task_taskunpass", "taskid,unpasstype,withdrawalid").contains("[10000000001, 1, 81]"));
        assertTrue(rows(h, "task_taskwithdrawal", "taskid,withdrawalid").contains("[10000000001, 81]"));
    }

    @Test
    public void ta18_returnToSharedRepublishesStartTasks() {
        // Node 2, this task, is the child of node 1, which has already moved to history. The
        // history row gives the parent's task type for the republished start task.
        String par = REASONS + ",'task_partaskinst':[{'id':7,'ptstatus':0}],'task_partaskinstnode':[{'id':1,'instantid':7,"
                + "'taskid':10000000000,'parenttaskid':0,'state':'1'},{'id':2,'instantid':7,'taskid':10000000001,"
                + "'parenttaskid':10000000000,'state':'0'}],'task_taskhistory':[{'id':3,'sourcetaskid':10000000000,"
                + "'tasktypeid':30000000001,'billtype':20000000001,'billid':'40000000001','sscid':501}]";
        // Decision "3" returns the task to the shared pool. The task is removed, history gets
        // state 4, the instance's ptstatus becomes 2, and a message carrying task type 30000000001
        // is published.
        Host h = open(par, ",'isembed':true,'approveop':'2','decisionitem':'3'");
        h.step(q("{'closed':'reWithdrawal','data':{'withdrawalids':[81]}}")).step(q("{'set':'opinion','value':'退回重审'}"));
        String t = h.step(q("{'click':'submit'}")).text();
        assertTrue(t, t.contains("success: 退回成功") && t.endsWith("close"));
        assertTrue(rows(h, "task_task", "id").endsWith("[id]"));
        assertTrue(rows(h, "task_taskhistory", "sourcetaskid,state,apprevalmessage").contains("[10000000001, 4, 退回重审]"));
        assertTrue(rows(h, "task_partaskinst", "id,ptstatus").contains("[7, 2]"));
        assertTrue(t, t.matches("(?s).*\\n  mq [^\\n]*taskTypeId=30000000001.*"));
    }

    @Test
    public void ta18_returnKeepsTheWithdrawalReasonInHistory() {
        // With a single node and no parent history, the return still stores the reason's name as
        // unpassreasondesc in history.
        Host h = open(REASONS + ",'task_partaskinst':[{'id':7,'ptstatus':0}],'task_partaskinstnode':[{'id':2,'instantid':7,"
                + "'taskid':10000000001,'parenttaskid':0,'state':'0'}]", ",'isembed':true,'approveop':'2','decisionitem':'3'");
        h.step(q("{'closed':'reWithdrawal','data':{'withdrawalids':[81]}}")).step(q("{'set':'opinion','value':'退回'}")).step(q("{'click':'submit'}"));
        String his = rows(h, "task_taskhistory", "sourcetaskid,unpassreasondesc");
        assertTrue(his, his.contains("[10000000001, 金额错误]"));
    }

    @Test
    public void ta19_returnBothRescansImageThenRejects() {
        // Decision "4" with the image in state 2 first logs a rescan change (operation 5) using
        // the opinion, then posts the no-pass message.
        Host h = open(REASONS, ",'isembed':true,'approveop':'2','decisionitem':'4'",
                ",'ImageService.getImageInfoInside':{'imageNo':'IMG1','imageState':'2'}");
        h.step(q("{'closed':'reWithdrawal','data':{'withdrawalids':[81]}}")).step(q("{'set':'opinion','value':'退回'}"));
        String t = h.step(q("{'click':'submit'}")).text();
        String sc = rows(h, "task_statechange", "jobid,operation,message");
        assertTrue(sc + t, sc.contains("[10000000001, 5, 退回]"));
        assertTrue(t, t.contains("iframe iframeap post kdcc_bill_nopass"));
    }

    @Test
    public void ta34_embeddedBillAskedToAudit() {
        Host h = open("", ",'isembed':true,'approveop':'1'");
        // An audit event from the iframe completes the agree path directly, with history state 3
        // and a history change with operation 1 by user 10.
        String t = h.step(q("{'customEvent':'iframeap','eventName':'audit','args':{'content':'kdcc-audit'}}")).text();
        String his = rows(h, "task_taskhistory", "sourcetaskid,state") + rows(h, "task_statechangehis", "operation,operatorid");
        assertTrue(his + t, his.contains("[10000000001, 3]") && his.contains("[1, 10]"));
    }

    @Test
    public void ta35_billOpWarningAcceptedReplaysTheClick() {
        Host h = open("", ",'approveop':'1'", ",'ITaskService.taskApproveBySave':{'success':'true'}");
        // Confirming a bill-operation warning replays the click cached under key_clickKey. Here
        // that is save, which then succeeds.
        String t = h.step(q("{'cache':'key_clickKey','value':'save'}")).step(q("{'confirm':'callBackId_billOp','result':'OK'}")).text();
        assertTrue(t, t.contains("success: 保存成功。"));
    }

    @Test
    public void ta36_submitResumesAfterVoucherConfirmAndSignature() {
        // With the external system's number changed, a submit first asks whether to continue
        // without a voucher. OK resumes and closes the page.
        Host h = open(",'task_externalerp':[{'id':701,'number':'KDCC'}]", ",'approveop':'1'");
        String t = h.step(q("{'click':'submit'}")).text();
        assertTrue(t, t.contains("confirm submited: 单据尚未生成凭证，是否继续提交？"));
        t = h.step(q("{'confirm':'submited','result':'OK'}")).text();
        assertTrue(t, t.endsWith("close"));
        h = open("", ",'approveop':'1'");
        // submitIsNext "false" makes the signature call-back finish as a plain submit, which
        // closes the page.
        h.step(q("{'cache':'submitIsNext','value':'false'}"));
        assertTrue(h.step(q("{'signCallback':true}")).text().endsWith("close"));
    }

    @Test
    public void ta02_fieldsFromParamsAndLockWhenAudited() {
        // Parameters fill operation 2, decision 2 and the reason text. A state change with
        // operation 26 for this task contributes one attachment.
        Host h = open(",'task_statechange':[{'id':31,'jobid':10000000001,'operation':'26','changetime':'2026-12-01 09:00:00',"
                + "'entry':[{'attid':601}]}]", ",'approveop':'2','decisionitem':'2','unpassreasondesc':'缺票','from':'x'");
        String t = h.text();
        assertTrue(t, t.contains("value operationgroupfield = 2") && t.contains("value decisionitem = 2")
                && t.contains("value withdrawal = 缺票") && t.contains("visible false [genvoucher]"));
        assertEquals(1, ((java.util.List<?>) h.view.getModel().getValue("attachment")).size());
        // An audited task (state 3, pool 2, source 1) disables the action buttons. It also drops
        // decision 3 from the decision combo.
        t = open(",'task_task':[{'id':10000000001,'sscid':501,'billid':'40000000001','billtype':20000000001,'tasktypeid':30000000001,"
                + "'state':'3','pooltype':'2','personid':10,'source':'1'}]", ",'state':'3','pooltype':'2'").text();
        assertTrue(t, t.contains("enable false [nexttask, bar_pass, bd_nopass") && t.contains("combo decisionitem items [1=不通过, 2=驳回, 4=退回重扫]"));
    }

    @Test
    public void ta04_autoOpenImageAndTaskMutex() {
        // Takes the task_taskbill entry, turns on isuseimage, and sets the centre's autoopenimage
        // parameter through SQL. The image then opens on load. The task is held in the mutex cache
        // until the page is about to close.
        Host h = open(ROWS.substring(ROWS.indexOf(",'task_taskbill'"), ROWS.indexOf(",'task_taskbill_child'"))
                .replace("'externalerp'", "'isuseimage':'1','externalerp'"), ",'billtype':'er_dailyreimbursebill'",
                ",'ImageService.getImageNumber':'IMG1','ImageService.getImageUrl':'http://img/IMG1'",
                ",\"sql\":[\"INSERT INTO t_bas_appparam (FAPPID, FORGID, FKEY, FVALUE, FTYPE) VALUES ('task', 501, 'autoopenimage', 'true', 'boolean')\"]");
        assertTrue(h.text(), h.text().contains("open url http://img/IMG1"));
        assertTrue(kd.ssc.task.helper.MutexCacheHelper.containsMutexCache("10000000001"));
        h.step(q("{'beforeClosed':true}"));
        assertTrue(!kd.ssc.task.helper.MutexCacheHelper.containsMutexCache("10000000001"));
    }

    @Test
    public void ta15_rejectWithDecisionItem() {
        // A reject with decision "2" and item 95 needs both the item and a withdrawal reason. The
        // submit closes the page and writes history state 4 with the opinion.
        Host h = open(REASONS + DECISIONS, ",'approveop':'2'");
        h.step(q("{'set':'decisionitem','value':'2'}")).step(q("{'set':'curdecisionitem','value':95}"))
                .step(q("{'closed':'reWithdrawal','data':{'withdrawalids':[81]}}")).step(q("{'set':'opinion','value':'金额超标'}"));
        String t = h.step(q("{'click':'submit'}")).text();
        assertTrue(t, t.endsWith("close"));
        String his = rows(h, "task_taskhistory", "sourcetaskid,state,apprevalmessage");
        assertTrue(his, his.contains("[10000000001, 4, 金额超标]"));
    }
}

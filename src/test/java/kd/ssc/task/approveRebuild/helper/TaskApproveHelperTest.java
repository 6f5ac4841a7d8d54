/*
 * Drives TaskApproveHelper.doApproveOperation through the stub Host against a seeded task 1001 and
 * checks the results in three places: the returned text, the tables the helper leaves behind, and
 * the messages recorded in MQFactory.PUBLISHED. approve() is the single entry point. It seeds the
 * rows, installs canned replies for named stub calls, and makes one call. rows() then queries the
 * resulting database. Replies let a test force a workflow or IDI failure without changing the seed
 * data.
 */
package kd.ssc.task.approveRebuild.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.mq.MQFactory;
import stub.Host;

public class TaskApproveHelperTest {

    /**
     * Seed data for the approval. Task 1001 sits in the pool with state 1. Its bill type 11 is
     * bound to er_dailyreimbursebill, bill 2001, and assignment 3001. One pending state-change row
     * and one decision item 41 with decisionvalue Back are also present.
     */
    static final String ROWS = "\"rows\":{\"bos_formmeta\":[{\"id\":\"er_dailyreimbursebill\",\"number\":\"er_dailyreimbursebill\"}],\"er_dailyreimbursebill\":[{\"id\":2001}],"
            + "\"task_taskbill\":[{\"id\":11,\"bindbill\":\"er_dailyreimbursebill\"}],\"task_decisionitem\":[{\"id\":41,\"number\":\"R1\",\"decisionvalue\":\"Back\"}],"
            + "\"task_task\":[{\"id\":1001,\"sscid\":501,\"orgid\":601,\"billtype\":11,\"tasktypeid\":7,\"billid\":\"2001\",\"billnumber\":\"B-1\","
            + "\"subject\":\"报销\",\"state\":\"1\",\"pooltype\":\"1\",\"personid\":9,\"assignid\":\"3001\"}],"
            + "\"task_partaskinstnode\":[{\"id\":6,\"taskid\":1001,\"instantid\":5}],\"task_statechange\":[{\"jobid\":1001,\"operation\":\"7\",\"newjobstate\":\"1\"}]}";

    /**
     * Clears the published-message map first, so queue assertions see only this run. extra is
     * spliced inside the params object, so it must begin with a comma. A key it repeats, such as
     * personid, comes after the default one, and the failure test relies on that later value
     * reaching the helper. The four trailing nulls fill the remaining arguments.
     */
    static Host approve(String key, String extra, String replies) {
        MQFactory.PUBLISHED.clear();
        return Host.start("{" + ROWS + ",\"replies\":{" + replies + "},"
                + "\"plugin\":\"kd.ssc.task.approveRebuild.helper.TaskApproveHelper\"}")
                .step("{\"call\":\"doApproveOperation\",\"args\":[\"" + key + "\",{\"sscId\":\"501\",\"taskID\":\"1001\","
                        + "\"billTypeKey\":\"er_dailyreimbursebill\",\"billid\":\"2001\",\"billtypeid\":\"11\",\"tasktypeid\":\"7\","
                        + "\"personid\":\"9\",\"state\":\"1\",\"opinion\":\"同意\"" + extra + "},null,null,null,null]}");
    }

    /**
     * The SQL is embedded unescaped in a JSON string, so it must not contain double quotes. Each
     * result row prints as a bracketed list, which is why assertions look for text such as [0] or
     * [1001, 1].
     */
    static String rows(Host h, String sql) {
        return String.join("\n", h.print(com.alibaba.fastjson.JSON.parseObject("{\"sql\":\"" + sql + "\"}")));
    }

    @Test
    public void ap08_passMovesTaskToHistory() {
        Host h = approve("bar_pass", "", "");
        assertTrue(h.text(), h.text().contains("success=true") && h.text().contains("hisTaskId="));
        assertTrue(rows(h, "select count(*) from t_tk_task").contains("[0]"));
        String his = rows(h, "select fsourcetaskid, fstate, fpooltype, fapprevalmessage from t_tk_taskhistory");
        assertTrue(his, his.contains("[1001, 3, 2, 同意]"));
        String states = rows(h, "select foperation, fnewjobstate from t_tk_statechangehis order by foperation");
        assertTrue(states, states.contains("[1, 3]") && states.contains("[7, 1]"));
        assertTrue(rows(h, "select count(*) from t_tk_statechange").contains("[0]"));
        assertTrue(rows(h, "select count(*) from t_som_evaluating_data").contains("[0]"));
        List<Object> sync = MQFactory.PUBLISHED.get("kd.ssc.task.ssc_tasksyncdata_queue");
        assertEquals(2, sync.size());
    }

    @Test
    public void ap08_rejectUsesDecisionItemValue() {
        Host h = approve("bd_nopass", ",\"decisionitemid\":\"41\"", "");
        assertTrue(h.text(), h.text().contains("success=true"));
        assertTrue(rows(h, "select fstate from t_tk_taskhistory").contains("[4]"));
        assertTrue(kd.bos.servicehelper.workflow.WorkflowServiceHelper.COMPLETED.contains("3001 1 Back 同意"));
    }

    @Test
    public void ap08_myTaskRepulseStoresNotPassedState() {
        Host h = approve("bar_repulse_mytask", ",\"decisionitemid\":\"41\"", "");
        assertTrue(h.text(), h.text().contains("success=true"));
        assertTrue(rows(h, "select fstate from t_tk_taskhistory").contains("[4]"));
        assertTrue(MQFactory.PUBLISHED.toString(), MQFactory.PUBLISHED.keySet().stream().noneMatch(q -> q.contains("partask")));
    }

    @Test
    public void ap08_workflowRefusalKeepsTask() {
        Host h = approve("bar_pass", "", "\"WorkflowService.completeTask\":{\"error\":\"节点已处理\"}");
        assertTrue(h.text(), h.text().contains("errCode=SSC_1002") && h.text().contains("节点已处理"));
        assertTrue(rows(h, "select count(*) from t_tk_task").contains("[1]"));
        assertTrue(rows(h, "select count(*) from t_ssc_exceptioninfo").contains("[1]"));
    }

    @Test
    public void ap08_failureAfterApprovalRollsBackTaskAndHistory() {
        Host h = approve("bar_pass", ",\"personid\":\"x\"", "");
        assertTrue(h.text(), h.text().contains("errCode=SSC_1002") && h.text().contains("\"x\""));
        assertTrue(rows(h, "select fid, fstate from t_tk_task").contains("[1001, 1]"));
        assertTrue(rows(h, "select count(*) from t_tk_taskhistory").contains("[0]"));
        assertTrue(rows(h, "select count(*) from t_ssc_exceptioninfo").contains("[1]"));
    }

    @Test
    public void ap08_idiConfirmStopsBeforeApproval() {
        Host h = approve("bar_pass", "", "\"TaskApproveIDIHelper.checkIDIManualConfirm\":{\"success\":\"false\",\"errCode\":\"IDI\"}");
        assertTrue(h.text(), h.text().contains("result: {success=false, errCode=IDI}"));
        assertTrue(rows(h, "select count(*) from t_tk_task").contains("[1]"));
    }
}

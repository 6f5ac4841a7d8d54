/*
 * Runs TaskAutoAppreval's execute over seven auto-process tasks and checks how each outcome lands
 * in the live task table, the history table and the state-change log. Bill type 11 has smart audit
 * switched on, and its per-task results come from a canned IDISchemaResultQueryService reply. Bill
 * type 12 runs data insight schema 61, whose canned executeSchemas reply passes or fails the
 * tasks, with an optional validation hook in front. Replies and plugins are registered in static
 * holders before execute runs.
 */
package kd.ssc.task.creditupdate;

import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.extplugin.PluginProxy;
import kd.sdk.fi.ssc.extpoint.approve.ITaskAutoApprovalService;
import stub.Host;

public class TaskAutoApprevalTest {

    /**
     * Each task sits in pool 1, state 1, handled by person 9. For id 1001 the assign id is 31001
     * and the bill id 2001.
     */
    private static String task(int id, int billType) {
        return "{\"id\":" + id + ",\"autoprocess\":\"1\",\"pooltype\":\"1\",\"state\":\"1\",\"billtype\":" + billType + ",\"tasktypeid\":7,"
                + "\"sscid\":501,\"orgid\":601,\"personid\":9,\"creator\":8,\"source\":\"1\",\"assignid\":\"3" + id + "\",\"billid\":\"" + (id + 1000) + "\"}";
    }

    private static Host run(String sql) {
        StringBuilder bills = new StringBuilder();
        // Bill rows 2001 to 2006 match tasks 1001 to 1006; task 1007 has bill type 13, which no
        // task_taskbill row defines.
        for (int i = 2001; i <= 2006; i++) {
            bills.append(i == 2001 ? "" : ",").append("{\"id\":").append(i).append('}');
        }
        // Rule 81 covers bill types 11 and 12 for centre 501 and task type 7 through group 91,
        // whose active users are 9 and 10.
        return Host.start("{\"rows\":{\"bos_formmeta\":[{\"id\":\"er_dailyreimbursebill\",\"number\":\"er_dailyreimbursebill\"}],"
                + "\"er_dailyreimbursebill\":[" + bills + "],\"idi_schema\":[{\"id\":61,\"number\":\"S1\"}],"
                + "\"task_taskbill\":[{\"id\":11,\"bindbill\":\"er_dailyreimbursebill\",\"entryentity\":[{\"tasktype\":7,\"childpkid\":51}]},"
                + "{\"id\":12,\"bindbill\":\"er_dailyreimbursebill\",\"entryentity\":[{\"tasktype\":7,\"childpkid\":52}]}],"
                + "\"task_taskbill_child\":[{\"id\":51,\"smartauditswitch\":\"1\",\"smartauditsettingid\":77,\"datainsightschema\":[{\"FBasedataId\":61}]},"
                + "{\"id\":52,\"datainsightschema\":[{\"FBasedataId\":61}]}],"
                + "\"task_decisionitem\":[{\"id\":41,\"number\":\"P1\"},{\"id\":42,\"number\":\"R1\",\"decisionvalue\":\"Reject\"}],"
                + "\"task_disrule\":[{\"id\":81,\"ssccenter\":501,\"tasktype\":7,\"enable\":\"1\",\"entryentity\":[{\"billtype\":11},{\"billtype\":12}],"
                + "\"entryentity1\":[{\"usergroup\":91}]}],"
                + "\"task_usergroup\":[{\"id\":91,\"entryentity\":[{\"userfield\":9,\"usestatus\":true},{\"userfield\":10,\"usestatus\":true}]}],"
                + "\"task_task\":[" + task(1001, 11) + "," + task(1002, 11) + "," + task(1003, 11) + "," + task(1004, 11) + ","
                + task(1005, 12) + "," + task(1006, 12) + "," + task(1007, 13) + "]},\"sql\":[" + sql + "],"
                + "\"plugin\":\"kd.ssc.task.creditupdate.TaskAutoAppreval\"}");
    }

    private static String rows(Host h, String sql) {
        return String.join("\n", h.print(JSON.parseObject("{\"sql\":\"" + sql + "\"}")));
    }

    private static Map<String, Object> audit(String operation, String item, String opinion) {
        // Builds one task's smart audit reply: error code 200, with the operation, decision item
        // number and opinion nested under auditResult.
        Map<String, Object> result = new HashMap<>();
        result.put("operation", operation);
        result.put("decisionItemNumber", item);
        result.put("opinion", opinion);
        Map<String, Object> value = new HashMap<>();
        value.put("errorCode", 200);
        value.put("auditResult", result);
        return value;
    }

    private static Host smartRun() {
        Host h = run("");
        Map<Long, Object> idi = new HashMap<>();
        idi.put(1001L, audit("pass", "P1", "合规"));
        idi.put(1002L, audit("reject", "R1", "超标"));
        idi.put(1003L, audit("artificial", "", "需人工"));
        idi.put(1004L, audit("suspend", "", ""));
        // Results are keyed by task id and cover only the bill type 11 tasks, one per operation:
        // pass, reject, artificial and suspend.
        Host.putReply("IDISchemaResultQueryService.queryBatchSchemaResultInSscAutoAudit", idi);
        return h.step("{\"execute\":{}}");
    }

    @Test
    public void ap09_smartAuditResultsApplied() {
        Host h = smartRun();
        String his = rows(h, "select fsourcetaskid, fstate, fapprevalmessage, fautoprocessresult from t_tk_taskhistory order by fsourcetaskid");
        // Pass and reject both move the task to history, pass with state 3 and result 3, reject
        // with state 4 and result 2, each with the opinion as message.
        assertTrue(his, his.contains("[1001, 3, 合规, 3]") && his.contains("[1002, 4, 超标, 2]"));
        String live = rows(h, "select fid, fautoprocessresult, fpersonid, fautoprocess, finnermsg from t_tk_task where fbilltype = 11 order by fid");
        // Artificial keeps the task live, sets result 4, hands it from 9 to 10 and turns auto
        // processing off. Suspend leaves the row as it was.
        assertTrue(live, live.contains("[1003, 4, 10, 0, 需人工]") && live.contains("[1004, null, 9, 1, null]"));
    }

    @Test
    public void ap10_validateHookAndAnalysis() {
        // The hook fails validation for 1005 only and hands the validated map back unchanged
        // afterwards.
        PluginProxy.PLUGINS.put("kd.sdk.fi.ssc.extpoint.approve.ITaskAutoApprovalService.approveExt",
                java.util.Collections.singletonList(new ITaskAutoApprovalService() {
                    @Override
                    public Map<Long, Map<String, Object>> beforeApproveValidate(java.util.Set<Long> taskIds) {
                        Map<String, Object> fail = new HashMap<>();
                        fail.put("success", false);
                        fail.put("errorInfo", "校验失败");
                        Map<Long, Map<String, Object>> result = new HashMap<>();
                        result.put(1005L, fail);
                        return result;
                    }

                    @Override
                    public Map<Long, Map<String, Object>> afterApproveValidate(Map<Long, Map<String, Object>> validated) {
                        return validated;
                    }
                }));
        try {
            Host h = run("");
            Host.putReply("IDISchemaResultQueryService.executeSchemas", JSON.parseObject("{\"success\":true}"));
            h.step("{\"execute\":{}}");
            String live = rows(h, "select fid, fautoprocessresult, fpersonid, finnermsg from t_tk_task where fid = 1005");
            // The task that failed validation stays live, with handler 10 and the hook's error
            // text.
            assertTrue(live, live.contains("[1005, null, 10, 校验失败]"));
            String his = rows(h, "select fsourcetaskid, fstate, fautoprocessresult from t_tk_taskhistory where fsourcetaskid = 1006");
            assertTrue(his, his.contains("[1006, 3, 1]"));
            // 1006 passes the schema and goes to history with state 3 and result 1, and its schema
            // result is stored as passed.
            assertTrue(rows(h, "select ftaskid, fpass from t_tk_idischemaresult").contains("[1006, 1]"));
        } finally {
            // PluginProxy.PLUGINS is static, so the hook is removed before the second run, which
            // then has no validation.
            PluginProxy.PLUGINS.clear();
        }
        Host fail = run("");
        Host.putReply("IDISchemaResultQueryService.executeSchemas", JSON.parseObject("{\"success\":false,\"errorInfo\":\"金额超标\"}"));
        fail.step("{\"execute\":{}}");
        String live = rows(fail, "select fid, fautoprocessresult, finnermsg from t_tk_task where fbilltype = 12 order by fid");
        // A failed schema reply gives both bill type 12 tasks result 0 and the reply's error text.
        assertTrue(live, live.contains("[1005, 0, 金额超标]") && live.contains("[1006, 0, 金额超标]"));
    }

    @Test
    public void ap11_redistributionRecordsHandlerChange() {
        Host h = smartRun();
        String change = rows(h, "select fjobid, foperation, foperatorid, fallocatedpersonid, finnermsg from t_tk_statechange where foperation = '7'");
        // Operation 7 records the handler change for 1003, from operator 9 to person 10, with the
        // audit opinion.
        assertTrue(change, change.contains("[1003, 7, 9, 10, 需人工]"));
        // The workflow transfer is recorded by assign id 31003 and new handler 10.
        assertTrue(kd.bos.servicehelper.workflow.WorkflowServiceHelper.TRANSFERRED.contains("31003 10 一级审批"));
    }
}

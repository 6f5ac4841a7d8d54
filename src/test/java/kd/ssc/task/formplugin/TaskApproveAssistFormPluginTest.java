/*
 * Tests the approval-assist side page: check points, approval history, anchors and panel folding.
 * Check-point rows come from the task's records or, when there are none, from the configuration
 * linked to the bill type and task type. The checkbox column and the select-all box are kept
 * consistent through field sets and row clicks. ta39 reuses the parameters that
 * TaskApproveFormPluginTest's page passes when it opens this page, so the two plugins are tested
 * against each other.
 */
package kd.ssc.task.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Host;

public class TaskApproveAssistFormPluginTest {

    /**
     * Task 10000000001 has two check-point records: 41 satisfied ("1") and 42 not ("0"). Bill B1
     * has an approval (operation 1) and a later operation 3.
     */
    private static final String ROWS = "\"rows\":{\"bos_user\":[{\"id\":11,\"name\":\"Alice\",\"useropenid\":\"o11\"}],"
            + "\"task_tasktype\":[{\"id\":30000000001,\"name\":\"初审\"}],"
            + "\"task_articheckpoint\":[{\"id\":41,\"name\":\"发票真实\"},{\"id\":42,\"name\":\"金额正确\"}],"
            + "\"task_articheckpointrecord\":[{\"id\":51,\"taskid\":10000000001,\"articheckpoint\":41,\"iscontented\":\"1\"},"
            + "{\"id\":52,\"taskid\":10000000001,\"articheckpoint\":42,\"iscontented\":\"0\"}],"
            + "\"task_statechange\":[{\"id\":61,\"jobid\":10000000001,\"billid\":\"B1\",\"operation\":\"1\",\"operatorid\":11,"
            + "\"tasktype\":30000000001,\"changetime\":\"2026-12-01 10:00:00\",\"message\":\"同意\"},"
            + "{\"id\":62,\"jobid\":10000000001,\"billid\":\"B1\",\"operation\":\"3\",\"changetime\":\"2026-12-01 11:00:00\"}]}";

    /**
     * extraParams is inserted inside the params object after "pooltype-mytask", so it must be
     * empty or start with a comma.
     */
    private static Host open(String extraParams) {
        return Host.start("{" + ROWS + ",\"plugin\":\"kd.ssc.task.formplugin.TaskApproveAssistFormPlugin\","
                + "\"form\":\"task_approve_assist\",\"params\":{\"billid\":\"B1\",\"taskid\":10000000001,"
                + "\"billtypeid\":20000000001,\"tasktypeid\":30000000001,\"pooltype\":\"1\",\"isHist\":false,"
                + "\"pooltype-mytask\":\"1\"" + extraParams + "}}");
    }

    /**
     * Reads the checkbox of an entry row from the model. Tests use it to watch row clicks toggle
     * that value.
     */
    private static Object check(Host h, int row) {
        return h.view.getModel().getValue("checkboxfield", row);
    }

    @Test
    public void ta37_openLoadsCheckpointsHistoryAndRecords() {
        Host h = open("");
        String t = h.text();
        // Each record gives one row, in the order of the records. Because record 42 is "0",
        // select-all starts off.
        assertEquals(2, h.view.getModel().getEntryRowCount("entryentity"));
        assertEquals("金额正确", h.view.getModel().getValue("articheckpointname", 1));
        assertEquals(Boolean.FALSE, h.view.getModel().getValue("checkboxall"));
        assertTrue(t, t.contains("task_approvalhistory") && t.contains("records pauserecordap [approved[2026-12-01 10:00:00 初审 Alice 审核通过"));
        // operation 3 (pause) is not a displayed operation
        assertTrue(t, !t.contains("11:00:00"));
    }

    @Test
    public void ta37_noRecordsInCompletedPoolHidesPanel() {
        // With no records, an isHist page in the completed pool 2 hides the check-point panel and
        // the history label. The anchor bar still lists the analysis and approval sections.
        Host h = Host.start("{\"plugin\":\"kd.ssc.task.formplugin.TaskApproveAssistFormPlugin\",\"form\":\"task_approve_assist\","
                + "\"params\":{\"billid\":\"B9\",\"taskid\":10000000009,\"billtypeid\":20000000001,\"tasktypeid\":30000000001,"
                + "\"pooltype\":\"2\",\"isHist\":true}}");
        String t = h.text();
        assertTrue(t, t.contains("visible false [checkpointpanelap]") && t.contains("visible false [listshowlabel]"));
        assertTrue(t, t.contains("anchors anchorcontrolap [flex_smartaudit(智审建议), flex_bigdata(大数据分析), flex_approval"));
    }

    @Test
    public void ta37_configuredCheckpointsWhenNoRecords() {
        // Task 10000000009 has no records, so check points are loaded from configuration 7,
        // reached through the bill-child row for bill type 20000000001 and task type 30000000001.
        // They start unchecked.
        Host h = Host.start("{\"rows\":{\"task_articheckpoint\":[{\"id\":41,\"name\":\"发票真实\"}],\"task_articheckpointconfig\":[{\"id\":7,"
                + "\"entryentity\":[{\"articheckpoint\":41}]}],\"task_taskbill_child\":[{\"id\":8,\"billtype\":20000000001,"
                + "\"tasktype\":30000000001,\"articheckpointconfig\":7}]},\"plugin\":\"kd.ssc.task.formplugin.TaskApproveAssistFormPlugin\","
                + "\"form\":\"task_approve_assist\",\"params\":{\"billid\":\"B9\",\"taskid\":10000000009,\"billtypeid\":20000000001,"
                + "\"tasktypeid\":30000000001,\"pooltype\":\"1\",\"isHist\":false}}");
        assertEquals("发票真实", h.view.getModel().getValue("articheckpointname", 0));
        assertEquals(Boolean.FALSE, check(h, 0));
    }

    @Test
    public void ta38_bindShowsAnchorsAndLocksForAdmin() {
        // Opened from admin, the page names its anchors but disables the check-point panel while
        // keeping the history label visible.
        String t = open(",\"from\":\"admin\"").text();
        assertTrue(t, t.contains("checkpointpanelap(人工检查项)") && t.contains("flex_pending(共享操作记录)"));
        assertTrue(t, t.contains("enable false [checkpointpanelap]") && t.contains("visible true [listshowlabel]"));
    }

    @Test
    public void ta39_checkboxesKeepSelectAllInStep() {
        // the assist page with the parameters the approve page opens it with
        java.util.Map<String, Object> p = TaskApproveFormPluginTest.open("", "").view.shown.stream()
                .filter(s -> "task_approve_assist".equals(s.getFormId())).findFirst().get().getCustomParams();
        // The parameters are re-serialised with fastjson and used as the params of a new assist
        // page, so they must survive a JSON round trip.
        Host h = Host.start("{" + ROWS + ",\"plugin\":\"kd.ssc.task.formplugin.TaskApproveAssistFormPlugin\","
                + "\"form\":\"task_approve_assist\",\"params\":" + com.alibaba.fastjson.JSON.toJSONString(p) + "}");
        // Row 0 is already checked from its record, so checking row 1 makes every row checked and
        // turns select-all on.
        h.step("{\"set\":\"checkboxfield\",\"value\":true,\"row\":1}");
        assertEquals(Boolean.TRUE, h.view.getModel().getValue("checkboxall"));
        h.step("{\"rowClick\":\"entryentity\",\"row\":0}");
        assertEquals(Boolean.TRUE, check(h, 0)); // the checkbox click itself already changed the row
        // A second row click toggles row 0 back off. With one row unchecked, select-all turns off.
        h.step("{\"rowClick\":\"entryentity\",\"row\":0}");
        assertEquals(Boolean.FALSE, check(h, 0));
        assertEquals(Boolean.FALSE, h.view.getModel().getValue("checkboxall"));
        // Turning select-all on checks every row, overriding the individual values.
        h.step("{\"set\":\"checkboxall\",\"value\":true}");
        assertEquals(Boolean.TRUE, check(h, 0));
        assertEquals(Boolean.TRUE, check(h, 1));
    }

    @Test
    public void ta40_foldPanelsAndOpenBillHistory() {
        Host h = open("");
        // Collapsing the first panel hides it and shows its expand icon. Expanding the second
        // shows the history panel. The list label opens the state-change page for bill B1.
        String t = h.step("{\"click\":\"collapsevector\"}").step("{\"click\":\"expandvector2\"}")
                .step("{\"click\":\"listshowlabel\"}").text();
        assertTrue(t, t.contains("visible false [collapsevector, entryentity]") && t.contains("visible true [expandvector]"));
        assertTrue(t, t.contains("visible true [collapsevector2, pauserecordpanel]"));
        assertTrue(t, t.contains("task_statechangesbybill") && t.contains("billId=B1"));
    }
}

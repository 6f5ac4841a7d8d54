/*
 * Tests TaskSmartPanelPlugin, the panel that runs data-insight schemas on a bill and answers
 * callbacks from the page that hosts it. The seed links bill type 11 through entry type 7 to child
 * 51 and from there to schema S1. The host's remote call is answered with a fixed reply. Tests
 * pass launch params, then read the log, the page cache or the results of called methods.
 */
package kd.ssc.task.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Host;

public class TaskSmartPanelPluginTest {

    /**
     * Type 8 has qualityjudge 1 while type 7 does not. History row 2002 records source task 1002
     * with type 7 and bill type 11.
     */
    private static final String ROWS = "\"rows\":{\"idi_schema\":[{\"id\":61,\"number\":\"S1\"}],"
            + "\"task_taskbill\":[{\"id\":11,\"entryentity\":[{\"tasktype\":7,\"childpkid\":51}]}],"
            + "\"task_taskbill_child\":[{\"id\":51,\"datainsightschema\":[{\"FBasedataId\":61}]}],"
            + "\"task_tasktype\":[{\"id\":7,\"qualityjudge\":\"0\"},{\"id\":8,\"qualityjudge\":\"1\"}],"
            + "\"task_task\":[{\"id\":1001,\"tasktypeid\":7},{\"id\":1003,\"tasktypeid\":8}],"
            + "\"task_taskhistory\":[{\"id\":2002,\"sourcetaskid\":1002,\"tasktypeid\":7,\"billtype\":11}],"
            + "\"er_dailyreimbursebill\":[{\"id\":2001,\"billno\":\"BX-1\"}]}";

    private static Host open(String params) {
        // The reply map answers AISmartPanel.sendInvoke with "done", which is why the insight log
        // line ends in done.
        return Host.start("{" + ROWS + ",\"replies\":{\"AISmartPanel.sendInvoke\":\"done\"},"
                + "\"plugin\":\"kd.ssc.task.formplugin.TaskSmartPanelPlugin\",\"form\":\"task_smartpanel\",\"params\":" + params + "}");
    }

    @Test
    public void ap28_insightRunsOnBillOrTabHidden() {
        String t = open("{\"billid\":2001,\"billnumber\":\"er_dailyreimbursebill\",\"tasktypeid\":7,\"billtypeid\":11}").text();
        assertTrue(t, t.contains("insight [S1] on 2001: done"));
        // No type is passed here. History row 2002, named by sourcetaskid, carries type 7 and bill
        // type 11, and the insight still runs on S1.
        String lib = open("{\"billid\":2001,\"billnumber\":\"er_dailyreimbursebill\",\"sampraryLibId\":5,\"sourcetaskid\":2002}").text();
        assertTrue(lib, lib.contains("insight [S1] on 2001"));
        // With type 8 the tab and the smart-audit flex are hidden, no insight runs, and the page
        // cache records hide-smartaudit as "true".
        Host none = open("{\"billid\":2001,\"billnumber\":\"er_dailyreimbursebill\",\"tasktypeid\":8,\"billtypeid\":11}");
        assertTrue(none.text(), none.text().contains("tabpageap_advappscheme") && none.text().contains("flex_smartaudit")
                && !none.text().contains("insight"));
        assertEquals("true", none.view.getPageCache().get("hide-smartaudit"));
    }

    @Test
    public void ap29_idiFlexShownOnlyWhenChecked() {
        // The log mentions flex_idi only when the cached checked value is something other than
        // idi.
        Host h = open("{}");
        h.view.getPageCache().put("checked", "idi");
        assertTrue(!h.step("{\"customEvent\":\"panel\"}").text().contains("flex_idi"));
        h.view.getPageCache().put("checked", "other");
        assertTrue(h.step("{\"customEvent\":\"panel\"}").text().contains("flex_idi"));
    }

    @Test
    public void ap30_hostCallbacks() {
        // the approval page holding the panel caches the bill page's id
        Host h = open("{\"taskid\":2002,\"pooltype\":\"2\"},\"parent\":{\"form\":\"task_approve\",\"cache\":{\"pageID\":\"bill-page\"}}");
        // Task 2002 in pool type 2 gives adjust task id 1002, which is the sourcetaskid of history
        // row 2002. The bill page id comes from the parent's cached pageID.
        String t = h.step("{\"call\":\"getBillPageId\"}").step("{\"call\":\"needRefreshBtn\"}").step("{\"call\":\"getAdjustTaskId\"}")
                .step("{\"call\":\"isApproval\"}").step("{\"call\":\"achieveCustomParamMap\"}").text();
        assertTrue(t, t.contains("result: bill-page") && t.contains("result: false\n") && t.contains("result: 1002")
                && t.contains("result: true") && t.contains("needAiTips=true"));
        // Task 1003 in pool type 1 has no history row, so the adjust id is null and needRefreshBtn
        // answers true.
        assertTrue(open("{\"taskid\":1003,\"pooltype\":\"1\"}").step("{\"call\":\"getAdjustTaskId\"}").step("{\"call\":\"needRefreshBtn\"}")
                .text().contains("result: null\n> {\"call\":\"needRefreshBtn\"}\n  result: true"));
    }
}

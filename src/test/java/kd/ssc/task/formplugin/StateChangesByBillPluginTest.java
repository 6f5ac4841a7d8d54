/*
 * Opens the per-bill state-change page for bill 2001 and checks the rows. Live and history changes
 * must be merged, newest first, keeping only operations that are displayed. Row 0 is the live
 * rescan (operation 5), with its task type name resolved and the literal inner message "null"
 * shown empty. Row 1 is the history approval, with its opinion, operator 8 and inner message.
 * Operation 7 and bill 2002 produce no row, so there is no row 2.
 */
package kd.ssc.task.formplugin;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Host;

public class StateChangesByBillPluginTest {

    @Test
    public void ap21_liveAndHistoryChangesNewestFirst() {
        String t = Host.start("{\"rows\":{\"task_tasktype\":[{\"id\":7,\"name\":\"一级审批\"}],"
                + "\"task_statechange\":[{\"jobid\":1,\"billid\":\"2001\",\"operation\":\"5\",\"message\":\"重扫\",\"innermsg\":\"null\","
                + "\"operatorid\":9,\"tasktype\":7,\"changetime\":\"2026-01-03 10:00:00\"},"
                + "{\"jobid\":1,\"billid\":\"2001\",\"operation\":\"7\",\"operatorid\":9,\"changetime\":\"2026-01-04 10:00:00\"},"
                + "{\"jobid\":1,\"billid\":\"2002\",\"operation\":\"1\",\"operatorid\":9,\"changetime\":\"2026-01-05 10:00:00\"}],"
                + "\"task_statechangehis\":[{\"jobid\":2,\"billid\":\"2001\",\"operation\":\"1\",\"message\":\"同意\",\"innermsg\":\"内\","
                + "\"operatorid\":8,\"changetime\":\"2026-01-02 10:00:00\"}]},"
                + "\"plugin\":\"kd.ssc.task.formplugin.StateChangesByBillPlugin\",\"form\":\"task_statechangesbybill\","
                + "\"params\":{\"billId\":\"2001\"}}").text();
        assertTrue(t, t.contains("value taskname[0] = 一级审批") && t.contains("value operation[0] = 5")
                && t.contains("value descriptionrecord[0] = \n"));
        assertTrue(t, t.contains("value handleopinion[1] = 同意") && t.contains("value billhandler[1] = 8")
                && t.contains("value descriptionrecord[1] = 内"));
        assertTrue(t, !t.contains("[2]"));
    }
}

/*
 * Tests the rescan dialog for a selection of two tasks. When OK is clicked with a message, both
 * tasks move to state 2 with the message stored as their inner message. A state change with
 * operation 5 is logged for each task, carrying its own bill type and operator 9. Clicking OK
 * without a message shows a prompt and keeps the dialog open.
 */
package kd.ssc.task.formplugin;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Host;

public class RescanFormPluginTest {

    /**
     * selectedRowIds mixes a numeric id and a string id, so the plugin must accept both forms to
     * update tasks 1001 and 1002.
     */
    private static Host open() {
        return Host.start("{\"user\":9,\"rows\":{\"task_task\":[{\"id\":1001,\"billtype\":11,\"tasktypeid\":7,\"state\":\"1\"},"
                + "{\"id\":1002,\"billtype\":12,\"tasktypeid\":7,\"state\":\"1\"}]},"
                + "\"plugin\":\"kd.ssc.task.formplugin.RescanFormPlugin\",\"form\":\"task_rescan\","
                + "\"params\":{\"selectedRowIds\":[1001,\"1002\"]}}");
    }

    @Test
    public void ap12_okSendsSelectedTasksToRescan() {
        Host h = open().step("{\"set\":\"rescanmsg\",\"value\":\"影像不清\"}").step("{\"click\":\"btnok\"}");
        assertTrue(h.text(), h.text().contains("close"));
        String tasks = String.join("\n", h.print(com.alibaba.fastjson.JSON.parseObject(
                "{\"sql\":\"select fid, fstate, finnermsg from t_tk_task order by fid\"}")));
        assertTrue(tasks, tasks.contains("[1001, 2, 影像不清]") && tasks.contains("[1002, 2, 影像不清]"));
        String log = String.join("\n", h.print(com.alibaba.fastjson.JSON.parseObject(
                "{\"sql\":\"select fjobid, foperation, fbilltype, foperatorid, fmessage from t_tk_statechange order by fjobid\"}")));
        assertTrue(log, log.contains("[1001, 5, 11, 9, 影像不清]") && log.contains("[1002, 5, 12, 9, 影像不清]"));
    }

    @Test
    public void ap12_emptyMessageKeepsDialogOpen() {
        Host h = open().step("{\"click\":\"btnok\"}");
        assertTrue(h.text(), h.text().contains("请填写处理意见。") && !h.text().contains("close"));
    }
}

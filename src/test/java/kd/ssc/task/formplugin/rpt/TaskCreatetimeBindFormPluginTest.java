/*
 * Tests the task form plugin on task 9001 of center 501, opened for edit. open can append a
 * taskcreatetime field to the task row. The tests cover copying that time into createtime before
 * save, F7 lists limited to the task's center, and publishing a sync message after a successful
 * save.
 */
package kd.ssc.task.formplugin.rpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.mq.MQFactory;
import stub.Host;

public class TaskCreatetimeBindFormPluginTest {

    private static Host open(String created) {
        // created is spliced raw into the row JSON, so it must either be empty or start with a
        // comma.
        return Host.start("{\"rows\":{\"bos_org\":[{\"id\":501,\"name\":\"C\"}],\"task_task\":[{\"id\":9001,\"sscid\":501"
                + created + "}]},\"plugin\":\"kd.ssc.task.formplugin.rpt.TaskCreatetimeBindFormPlugin\","
                + "\"form\":\"task_task\",\"status\":\"EDIT\",\"pk\":9001}");
    }

    @Test
    public void mg34_saveCopiesTaskCreateTime() {
        Host h = open(",\"taskcreatetime\":\"2026-01-02 10:00:00\"")
                .step("{\"beforeItemClick\":\"bar_save\",\"toolbar\":\"tbmain\"}");
        assertTrue(h.text().contains("value createtime = 2026-01-02 10:00:00"));
        h = open("").step("{\"beforeItemClick\":\"bar_save\",\"toolbar\":\"tbmain\"}");
        // Without taskcreatetime, createtime is left unset.
        assertTrue(!h.text().contains("value createtime"));
    }

    @Test
    public void mg35_f7LimitedToCenter() {
        Host h = open("").step("{\"f7\":\"matchrule\"}").step("{\"f7\":\"usergroup\"}");
        // The matchrule F7 is filtered to center 501, and the usergroup F7 opens with sscId 501 as
        // a parameter.
        assertTrue(h.text().contains("filter [ssccenter = 501]"));
        assertTrue(h.text().contains("f7 usergroup: null {sscId=501}"));
    }

    @Test
    public void mg36_savedTaskSentAsUpdate() {
        // PUBLISHED is static and shared, so it is cleared to keep earlier tests' messages out of
        // the assertion.
        MQFactory.PUBLISHED.clear();
        open("").step("{\"operation\":\"save\"}").step("{\"operation\":\"save\",\"success\":false}");
        // Only one message is recorded: the successful save publishes an update for 9001, and the
        // failed save publishes nothing.
        assertEquals("[{sscId=501, taskIds=[9001], entityName=task_task, changeType=update}]",
                MQFactory.PUBLISHED.get("kd.ssc.task.ssc_tasksyncdata_queue").toString());
    }
}

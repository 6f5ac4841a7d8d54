/*
 * Drives OpinionChildEditPlugin on the task_dealopinions_child form through a Host scenario and
 * checks the transcript that text() returns. open builds the same rows every time: one stored
 * opinion for task type 7 and bill type 11, with two dimension rows. Only the billtype parameter
 * varies between calls, so each test picks a task bill and then adds click or close steps.
 */
package kd.ssc.task.formplugin;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Host;

public class OpinionChildEditPluginTest {

    /**
     * Task bill 11 binds er_bill, which has a name. Task bill 12 binds nothing. Task bill 13 binds
     * er_noname, which has no name. These three ids reach the three branches asserted in ap15.
     */
    private static Host open(String billtype) {
        return Host.start("{\"rows\":{\"bos_entityobject\":[{\"id\":\"er_bill\",\"number\":\"er_bill\",\"name\":\"报销单\"},"
                + "{\"id\":\"er_noname\",\"number\":\"er_noname\"}],"
                + "\"task_taskbill\":[{\"id\":11,\"bindbill\":\"er_bill\"},{\"id\":12},{\"id\":13,\"bindbill\":\"er_noname\"}],"
                + "\"task_dealopinions_child\":[{\"id\":1,\"tasktype\":\"7\",\"billtype\":\"11\",\"dimensionentry\":["
                + "{\"distimsions\":\"金额\",\"dealopinion\":\"超标\"},{\"distimsions\":\"发票\",\"dealopinion\":\"缺票\"}]}]},"
                + "\"plugin\":\"kd.ssc.task.formplugin.OpinionChildEditPlugin\",\"form\":\"task_dealopinions_child\","
                + "\"params\":{\"tasktype\":\"7\",\"billtype\":\"" + billtype + "\"}}");
    }

    @Test
    public void ap14_newDataCopiesStoredDimensions() {
        // Bill type 11 with task type 7 matches the stored opinion row, so both of its dimension
        // rows are copied in their stored order.
        String t = open("11").text();
        assertTrue(t, t.contains("value distimsions[0] = 金额") && t.contains("value dealopinion[1] = 缺票"));
        assertTrue(t.contains("value tasktype = 7") && t.contains("value billtype = 11"));
    }

    @Test
    public void ap15_influenceFactorOpensPropertyTree() {
        String t = open("11").step("{\"click\":\"influencefactor\"}").text();
        assertTrue(t, t.contains("task_proptree") && t.contains("entityKey=er_bill"));
        assertTrue(open("12").step("{\"click\":\"influencefactor\"}").text().contains("请选择要绑定的单据。"));
        assertTrue(open("13").step("{\"click\":\"influencefactor\"}").text().contains("请先录入名称。"));
    }

    @Test
    public void ap16_pickedPropertyFillsCurrentRow() {
        // The closed step stands in for the property tree returning key amount with an alias. The
        // key fills bindbillnumber, and the alias overwrites the dimension name copied into row 0.
        String t = open("11").step("{\"closed\":\"getBindBillTree\",\"data\":{\"key\":\"amount\",\"alias\":\"金额合计\"}}").text();
        assertTrue(t, t.contains("value bindbillnumber[0] = amount") && t.contains("value distimsions[0] = 金额合计"));
    }
}

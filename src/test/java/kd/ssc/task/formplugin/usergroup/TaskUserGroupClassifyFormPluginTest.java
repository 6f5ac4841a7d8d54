/*
 * Tests the classify edit form in add and edit status on the shared classify fixture, with the
 * user key removed and group-leader control off. Parent picks come back through the picker's
 * closed callback, and saves in edit status rewrite the levels of the moved classify and its
 * children.
 */
package kd.ssc.task.formplugin.usergroup;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Host;

public class TaskUserGroupClassifyFormPluginTest {
    /**
     * extra is raw JSON placed after groupOwnCtl inside params, so a non-empty value must begin
     * with a comma.
     */
    static Host open(String status, String node, String extra) {
        return Host.start("{" + TaskGroupClassifyTreeFormPluginTest.ROWS.replace("\"user\":7,", "")
                + ",\"plugin\":\"kd.ssc.task.formplugin.usergroup.TaskUserGroupClassifyFormPlugin\",\"form\":\"task_usergroup\","
                + "\"status\":\"" + status + "\",\"params\":{\"sscId\":\"10\",\"currentNodeId\":\"" + node + "\",\"groupOwnCtl\":false" + extra + "}}");
    }

    @Test
    public void ds51_newClassifyUnderNodeGetsNextLevel() {
        Host h = open("ADDNEW", "12", ",\"parentLevel\":2");
        // Opening the parent picker and then closing it with classify 13 stands for picking B.
        h.step("{\"f7\":\"parent\"}").step("{\"closed\":\"callBackId_select_parent\",\"data\":{\"newClassifyId\":\"13\",\"childrenIdList\":[]}}");
        String out = h.text();
        // Under node 12 at level 2, the new classify starts at level 3. Once B, a level-1
        // classify, is picked as parent, the level drops to 2.
        assertTrue(out, out.contains("value level = 3") && out.contains("task_groupclassifytree"));
        assertTrue(out, out.contains("value parent = 13(B)") && out.contains("value level = 2"));
    }

    @Test
    public void ds52_editShiftsChildLevels() {
        Host h = open("EDIT", "11", "");
        // Moving A from level 1 under B turns A into level 2 and its child A1 into level 3, so
        // descendants shift by the same step.
        h.step("{\"set\":\"parent\",\"value\":13}").step("{\"click\":\"btnok\"}");
        String rows = String.join("\n", h.print(com.alibaba.fastjson.JSON.parseObject(
                "{\"entity\":\"task_usergroup\",\"select\":\"id,parent,level\",\"filter\":[[\"id\",\"in\",[11,12]]],\"order\":\"id\"}")));
        assertTrue(h.text(), h.text().contains("return {success=true}"));
        assertTrue(rows, rows.contains("[11, 13, 2]") && rows.contains("[12, 11, 3]"));
        // Under the node also used as ROOT in the tree-list test, number B repeats the existing
        // classify B, and saving reports a duplicate-combination error.
        h = open("ADDNEW", "8609760E-EF83-4775-A9FF-CCDEC7C0B689", "");
        h.step("{\"set\":\"number\",\"value\":\"B\"}").step("{\"click\":\"btnok\"}");
        assertTrue(h.text(), h.text().contains("组合值重复"));
    }
}

/*
 * Tests UserGroupFormPlugin on task_usergroup: how a group is opened under a classify node, how
 * save checks members, how per-row task counts are recomputed and how imported rows are checked.
 * The seed is a small tree of classify nodes above robot group 50. Tests either start a new group
 * with newGroup or open group 50 in edit status, send steps, then check the log or query the
 * stored rows.
 */
package kd.ssc.task.formplugin;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Host;

public class UserGroupFormPluginTest {
    /**
     * Rows with isgroup "1" are classify nodes: 3000000011 (A) is the parent of 3000000012 (A1),
     * and A1 is the parent of group 50. Group 50 is a robot group with the single member 101.
     */
    static final String ROWS = "\"rows\":{\"bos_org\":[{\"id\":10,\"number\":\"S\",\"name\":\"SSC\"}],\"bos_user\":[{\"id\":101},{\"id\":102}],"
            + "\"task_usergroup\":[{\"id\":3000000011,\"number\":\"A\",\"name\":\"A\",\"isgroup\":\"1\",\"createorg\":10},"
            + "{\"id\":3000000012,\"number\":\"A1\",\"name\":\"A1\",\"isgroup\":\"1\",\"createorg\":10,\"parent\":3000000011},"
            + "{\"id\":50,\"number\":\"G\",\"name\":\"G\",\"createorg\":10,\"orgfield\":10,\"isrobots\":\"1\",\"parent\":3000000012,"
            + "\"entryentity\":[{\"userfield\":101}]}]}";
    static final String PLUGIN = ",\"plugin\":\"kd.ssc.task.formplugin.UserGroupFormPlugin\",\"form\":\"task_usergroup\"";

    /**
     * A new group placed under classify 3000000012, with a group current task count of 10 and a
     * total of 20.
     */
    static Host newGroup() {
        return Host.start("{" + ROWS + PLUGIN + ",\"params\":{\"parentId\":3000000012},"
                + "\"values\":{\"isrobots\":false,\"curtasknum\":10,\"taskallnum\":20}}");
    }

    @Test
    public void ds46_openSetsParentAndLocksFields() {
        // The parent field's lookup view is cancelled and replaced by the classify tree, opened on
        // node 3000000012.
        String out = newGroup().step("{\"f7View\":\"parent\"}").text();
        assertTrue(out, out.contains("value parent = 3000000012(A1)") && out.contains("f7 view parent cancelled"));
        assertTrue(out, out.contains("task_usergroup_classify") && out.contains("currentNodeId=3000000012"));
        out = Host.start("{" + ROWS + PLUGIN + ",\"pk\":50,\"status\":\"EDIT\"}").text();
        assertTrue(out, out.contains("enable false [orgfield, isrobots, number]") && out.contains("visible false [workloadpanel"));
    }

    @Test
    public void ds47_saveNeedsAnEnabledMemberAndFillsGroupId() {
        Host h = newGroup();
        // A new group with no member rows fails the save with the need-one-enabled-member message.
        h.step("{\"set\":\"createorg\",\"value\":10}").step("{\"operate\":\"save\",\"type\":\"Save\"}");
        assertTrue(h.text(), h.text().contains("请至少启用一名用户组成员。") && h.text().contains("operation save cancelled"));
        h = Host.start("{" + ROWS + PLUGIN + ",\"pk\":50,\"status\":\"EDIT\"}");
        h.step("{\"operate\":\"save\",\"type\":\"Save\"}");
        // h.print runs the JSON query and returns its rows. Saving group 50 must have written
        // groupid 50 into its entry row.
        String rows = String.join("", h.print(com.alibaba.fastjson.JSON.parseObject(
                "{\"entity\":\"task_usergroup\",\"select\":\"entryentity.groupid\",\"filter\":[[\"id\",\"=\",50]]}")));
        assertTrue(h.text() + rows, rows.contains("[50]"));
    }

    @Test
    public void ds48_robotsAndAbilityRecomputeCounts() {
        Host h = newGroup();
        // The row is added straight to the model, so the plugin's afterAddRow is called by hand
        // for row 0.
        h.view.getModel().getEntryEntity("entryentity").addNew().set("ability", java.math.BigDecimal.ONE);
        ((UserGroupFormPlugin) h.target).afterAddRow(new kd.bos.entity.datamodel.events.AfterAddRowEventArgs(
                new kd.bos.entity.property.EntryProp("entryentity"), 0));
        // The row count is the group count times the row's ability: 10 × 2 = 20, then after
        // curtasknum changes to 5, 5 × 2 = 10. Turning robots on then sets teamleader and shows
        // redistributionnew.
        h.step("{\"set\":\"ability\",\"value\":2.0,\"row\":0}").step("{\"set\":\"curtasknum\",\"value\":5}")
                .step("{\"set\":\"isrobots\",\"value\":true}");
        String out = h.text();
        assertTrue(out, out.contains("value curtasknum_e[0] = 20") && out.contains("value curtasknum_e[0] = 10"));
        assertTrue(out, out.contains("value teamleader[0] = true") && out.contains("visible true [redistributionnew]"));
    }

    @Test
    public void ds49_importChecksParentAndFillsCounts() {
        Host h = newGroup();
        // The first row sits under leaf A1 and gives 3 × 2 = 6 for its entry. The second repeats
        // number N1 and names the non-leaf A as its parent, so it gets both the duplicate message
        // and the leaf-only message.
        h.step("{\"import\":[{\"number\":\"N1\",\"name\":{\"zh_CN\":\"n1\"},\"createorg\":{\"id\":10},\"parent\":{\"number\":\"A1\"},"
                + "\"isrobots\":false,\"curtasknum\":3,\"entryentity\":[{\"ability\":2}]},"
                + "{\"number\":\"N1\",\"name\":{\"zh_CN\":\"n2\"},\"createorg\":{\"id\":10},\"parent\":{\"number\":\"A\"},\"isrobots\":true,\"entryentity\":[]}]}");
        String out = h.text();
        assertTrue(out, out.contains("curtasknum_e\":6") && out.contains("taskallnum_e\":20000"));
        assertTrue(out, out.contains("在引入文件中重复") && out.contains("只能在叶子节点用户组分类下导入用户组。"));
    }
}

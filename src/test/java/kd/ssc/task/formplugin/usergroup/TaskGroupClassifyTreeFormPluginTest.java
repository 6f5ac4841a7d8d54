/*
 * Exercises the classify tree picker of TaskGroupClassifyTreeFormPlugin while classify 11 is being
 * edited. Tree clicks select a node and btnok either rejects it with a message or returns
 * newClassifyId together with childrenIdList. The form params sscId, groupOwnCtl, mustLeaf,
 * directNone and classifyId decide which nodes are shown and which picks are refused.
 */
package kd.ssc.task.formplugin.usergroup;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Host;

public class TaskGroupClassifyTreeFormPluginTest {
    /** Centre 10: classifies 11 (A) > 12 (A1, holds group 50), 13 (B); user 7 leads 13. */
    static final String ROWS = "\"user\":7,\"rows\":{\"bos_org\":[{\"id\":10,\"name\":\"SSC\"}],\"task_usergroup\":["
            + "{\"id\":11,\"number\":\"A\",\"name\":\"A\",\"isgroup\":\"1\",\"createorg\":10,\"level\":1},"
            + "{\"id\":12,\"number\":\"A1\",\"name\":\"A1\",\"isgroup\":\"1\",\"createorg\":10,\"level\":2,\"parent\":11},"
            + "{\"id\":13,\"number\":\"B\",\"name\":\"B\",\"isgroup\":\"1\",\"createorg\":10,\"level\":1,\"groupteamleader\":7},"
            + "{\"id\":50,\"number\":\"G\",\"name\":\"G\",\"isgroup\":\"0\",\"createorg\":10,\"level\":3,\"parent\":12}]}";

    @Test
    public void ds50_treePickReturnsLeafClassify() {
        Host h = Host.start("{" + ROWS + ",\"plugin\":\"kd.ssc.task.formplugin.usergroup.TaskGroupClassifyTreeFormPlugin\","
                + "\"form\":\"task_groupclassifytree\",\"params\":{\"sscId\":\"10\",\"groupOwnCtl\":true,\"mustLeaf\":true,"
                + "\"directNone\":true,\"classifyId\":\"11\"}}");
        // The three picks run in sequence on one form. Picking 11, the classify being edited, is
        // refused. Picking 12 is refused because it holds group 50. Picking 13 is accepted.
        h.step("{\"treeClick\":\"11\",\"control\":\"treeview\"}").step("{\"click\":\"btnok\"}")
                .step("{\"treeClick\":\"12\",\"control\":\"treeview\"}").step("{\"click\":\"btnok\"}")
                .step("{\"treeClick\":\"13\",\"control\":\"treeview\"}").step("{\"click\":\"btnok\"}");
        String out = h.text();
        // With groupOwnCtl on, the tree under the all node lists only 13, the classify user 7
        // leads.
        assertTrue(out, out.contains("(全部)x[13(B)]"));
        assertTrue(out, out.contains("您选择的上级分类为当前用户组分类") && out.contains("已存在用户组"));
        // childrenIdList=[12] is the child of the edited classify 11.
        assertTrue(out, out.contains("newClassifyId=13") && out.contains("childrenIdList=[12]"));
    }

    @Test
    public void ds50_descendantOfEditedClassifyRefusedAsParent() {
        Host h = Host.start("{" + ROWS + ",\"plugin\":\"kd.ssc.task.formplugin.usergroup.TaskGroupClassifyTreeFormPlugin\","
                + "\"form\":\"task_groupclassifytree\",\"params\":{\"sscId\":\"10\",\"groupOwnCtl\":false,\"mustLeaf\":false,"
                + "\"directNone\":false,\"classifyId\":\"11\"}}");
        // With every control off, picking 12, a child of the edited 11, is refused with the
        // subordinate-classify message and no newClassifyId is returned.
        String out = h.step("{\"treeClick\":\"12\",\"control\":\"treeview\"}").step("{\"click\":\"btnok\"}").text();
        assertTrue(out, out.contains("下级分类") && !out.contains("newClassifyId=12"));
    }
}

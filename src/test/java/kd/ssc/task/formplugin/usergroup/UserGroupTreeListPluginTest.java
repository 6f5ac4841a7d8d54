/*
 * Tests the user-group tree list, where a classify tree on the left filters the group list on the
 * right. open stores the centre in the page cache and clicks refresh so the tree is built before
 * any step. The tests then cover node filtering, new and edit guards, classify delete, moving
 * groups to another classify, and creating groups from work groups. Each test continues one
 * transcript, and assertions read the whole text.
 */
package kd.ssc.task.formplugin.usergroup;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Host;

public class UserGroupTreeListPluginTest {
    /**
     * Id of the tree's root node, used both to filter the whole tree and to recognise the refresh
     * target.
     */
    static final String ROOT = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    /**
     * The sscid entry has to be cached before the refresh click, because the refresh builds the
     * tree for that centre.
     */
    static Host open(String rows) {
        Host h = Host.start("{\"user\":7," + rows + ",\"plugin\":\"kd.ssc.task.formplugin.usergroup.UserGroupTreeListPlugin\","
                + "\"form\":\"task_usergroup\"}");
        h.view.getPageCache().put("sscid", "10");
        return h.step("{\"itemClick\":\"tblrefresh\"}");
    }

    /** The classify fixture (11 A > 12 A1 holding group 50, 13 B); user 7 has a role in centre 10. */
    static Host open() {
        String rows = TaskGroupClassifyTreeFormPluginTest.ROWS.replace("\"user\":7,", "");
        // The closing brace of the rows object is cut off so that the perm_userrole table is added
        // inside it, giving user 7 a role in centre 10.
        return open(rows.substring(0, rows.length() - 1) + ",\"perm_userrole\":[{\"user\":7,\"org\":10,\"role\":\"R\"}]}");
    }

    /**
     * Sends a tree-filter step for the node and returns the whole transcript so far, not just that
     * step's output.
     */
    static String tree(Host h, String node) {
        return h.step("{\"treeFilter\":\"" + node + "\"}").text();
    }

    @Test
    public void ds55_treeAndListFilterByNode() {
        String out = tree(open(), "11");
        assertTrue(out, out.contains("(全部)[11(A)[12(A1)], 13(B)]"));
        // Clicking 11 filters the list to groups whose parent is 11 or its descendant 12, and the
        // default node filter is cancelled.
        assertTrue(out, out.contains("tree filter createorg = 10 AND (isgroup = 0) AND (parent in [11, 12]) (node filter cancelled)"));
    }

    @Test
    public void ds56_newGroupOnlyUnderLeaf() {
        Host h = open();
        // New is tried with no node chosen, then under 11, then under 12, and only the last
        // attempt goes on. showBill 0 then opens the bill with parent 12.
        h.step("{\"beforeItemClick\":\"new\",\"op\":\"new\"}").step("{\"treeClick\":\"11\"}")
                .step("{\"beforeItemClick\":\"new\",\"op\":\"new\"}").step("{\"treeClick\":\"12\"}")
                .step("{\"beforeItemClick\":\"new\",\"op\":\"new\"}").step("{\"showBill\":0}");
        String out = h.text();
        // Splitting into three pieces means the refusal appeared exactly twice, once for no node
        // and once for the non-leaf node 11.
        assertTrue(out, out.split("只能在叶子节点分类下新增用户组。").length == 3 && out.contains("item new goes on"));
        assertTrue(out, out.contains("parentId=12"));
    }

    @Test
    public void ds57_addClassifyOrCreateFromWorkGroups() {
        Host h = open();
        // Classify 12 holds group 50, so adding a classify under it is refused. Under 13, a
        // level-1 classify, the form opens with parentLevel 1.
        h.step("{\"treeClick\":\"12\"}").step("{\"treeToolbar\":\"btnnew\"}").step("{\"treeClick\":\"13\"}").step("{\"treeToolbar\":\"btnnew\"}");
        assertTrue(h.text(), h.text().contains("已存在用户组，不能新增用户组分类。") && h.text().contains("parentLevel=1"));
        // A second fixture with no classifies, user 7 as super user, and one work group W in
        // centre 10 with member 8.
        h = open("\"rows\":{\"bos_org\":[{\"id\":10}],\"bos_user\":[{\"id\":7,\"issuperuser\":\"1\"},{\"id\":8}],"
                + "\"task_workgroup\":[{\"id\":90,\"number\":\"W\",\"name\":\"W\",\"createorg\":10,\"entryentity\":[{\"user\":8}]}]}");
        // Confirming the prompt creates a workgroup classify at level 1 and group W at level 2,
        // carrying the work group's member 8.
        h.step("{\"treeToolbar\":\"btnnew\"}").step("{\"confirm\":\"callBackId_workGroup_update\"}");
        String out = h.text() + h.print(com.alibaba.fastjson.JSON.parseObject(
                "{\"entity\":\"task_usergroup\",\"select\":\"number,isgroup,level,entryentity.userfield\",\"order\":\"level\"}"));
        assertTrue(out, out.contains("根据工作组自动创建用户组？") && out.contains("创建成功。"));
        assertTrue(out, out.contains("[workgroup, 1, 1, null]") && out.contains("[W, 0, 2, 8]"));
    }

    @Test
    public void ds58_editClassifyAndSaved() {
        Host h = open();
        // Editing with no node picked targets the root and is refused. After 11 is picked, the
        // classify form opens on node 11, and its closed callback with success shows a save
        // message and refreshes the tree at the root.
        h.step("{\"treeToolbar\":\"btnedit\"}").step("{\"treeClick\":\"11\"}").step("{\"treeToolbar\":\"btnedit\"}")
                .step("{\"closed\":\"callBackId_update_classify\",\"data\":{\"success\":\"true\"}}");
        String out = h.text();
        assertTrue(out, out.contains("根节点不能编辑。") && out.contains("task_usergroup_classify") && out.contains("currentNodeId=11"));
        assertTrue(out, out.contains("保存成功。") && out.contains("tree refreshed at " + ROOT));
    }

    @Test
    public void ds59_deleteEmptyClassify() {
        Host h = open();
        // Deleting 11 is refused because group 50 sits beneath it through 12. Deleting 13 asks for
        // confirmation, and confirming removes it.
        h.step("{\"treeClick\":\"11\"}").step("{\"treeToolbar\":\"btndel\"}").step("{\"treeClick\":\"13\"}")
                .step("{\"treeToolbar\":\"btndel\"}").step("{\"confirm\":\"callBackId_delete_classify\"}");
        // Filtering at the root prints the rebuilt tree as the last output.
        String out = tree(h, ROOT);
        assertTrue(out, out.contains("当前用户组分类下有用户组，不允许删除") && out.contains("您确认要删除分组“B”?"));
        // endsWith checks only the final tree, where 11 and 12 remain and 13 is gone.
        assertTrue(out, out.contains("删除成功。") && out.endsWith("(全部)[11(A)[12(A1)]]"));
    }

    @Test
    public void ds60_adjustClassMovesSelectedGroups() {
        Host h = open();
        // Adjusting class on selected group 50, with the picker returning 13, moves the group
        // under 13 at level 2.
        h.step("{\"operation\":\"adjustclass\"}").step("{\"select\":[50]}")
                .step("{\"closed\":\"callBackId_adjust_class\",\"data\":{\"newClassifyId\":\"13\"}}");
        String out = h.text() + h.print(com.alibaba.fastjson.JSON.parseObject(
                "{\"entity\":\"task_usergroup\",\"select\":\"parent,level\",\"filter\":[[\"id\",\"=\",50]]}"));
        // The picker opened for adjusting is required to return a leaf classify.
        assertTrue(out, out.contains("task_groupclassifytree") && out.contains("mustLeaf=true"));
        assertTrue(out, out.contains("调整分类成功。") && out.contains("[13, 2]"));
    }

    @Test
    public void ds61_refreshRebuildsTree() {
        Host h = open();
        // The rename made in SQL only shows after the refresh click rebuilds the tree.
        h.step("{\"sql\":\"UPDATE t_tk_usergroup SET FNAME = 'B2' WHERE FID = 13\"}").step("{\"itemClick\":\"tblrefresh\"}");
        assertTrue(tree(h, "13"), h.text().contains("13(B2)"));
    }
}

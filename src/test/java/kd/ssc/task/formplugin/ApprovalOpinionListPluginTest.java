/*
 * Drives the approval-opinion list plugin through a scripted host. ROWS supplies a three-level
 * opinion tree for centre 501, a lone opinion for centre 5000000002, and a role for user 9 on org
 * 501. open starts the form as a given user and applies the centre filter's default of 501 before
 * any test step. The tests then cover tree loading, subtree refresh, the permission check on
 * copying, and the replacement of a target centre's opinions after the copy dialog closes.
 */
package kd.ssc.task.formplugin;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Host;

public class ApprovalOpinionListPluginTest {

    /**
     * The longnumber of each child is its parent's longnumber joined by a dot to its own number,
     * for example 01.02.03 for opinion 13 under 12 under 11.
     */
    private static final String ROWS = "\"rows\":{\"bos_coderule\":[{\"id\":1,\"number\":\"OP\",\"bizobjectid\":\"task_appropinions\"}],"
            + "\"t_meta_bizapp\":[],\"perm_userrole\":[{\"id\":1,\"user\":9,\"org\":501}],"
            + "\"task_appropinions\":[{\"id\":11,\"number\":\"01\",\"longnumber\":\"01\",\"name\":\"票据\",\"level\":1,\"sscid\":501},"
            + "{\"id\":12,\"number\":\"02\",\"longnumber\":\"01.02\",\"name\":\"缺发票\",\"level\":2,\"parent\":11,\"sscid\":501},"
            + "{\"id\":13,\"number\":\"03\",\"longnumber\":\"01.02.03\",\"name\":\"电子票\",\"level\":3,\"parent\":12,\"sscid\":501},"
            + "{\"id\":21,\"number\":\"09\",\"longnumber\":\"09\",\"name\":\"旧\",\"level\":1,\"sscid\":5000000002}]}";

    private static Host open(int user) {
        // The empty t_meta_bizapp array is removed from the rows, and that table is filled by the
        // raw SQL insert instead.
        return Host.start("{\"user\":" + user + "," + ROWS.replace("\"t_meta_bizapp\":[],", "") + ",\"sql\":[\"insert into t_meta_bizapp values ('A1','ssc','共享')\"],"
                + "\"plugin\":\"kd.ssc.task.formplugin.ApprovalOpinionListPlugin\",\"form\":\"task_appropinions\"}")
                .step("{\"filterInit\":[\"sscid.id\"],\"defaults\":{\"sscid.id\":[\"501\"]}}");
    }

    @Test
    public void ap17_defaultCenterLoadsTree() {
        Host h = open(9);
        // The default centre 501 shows the nested tree 11 to 12 to 13, and the opinion of the
        // other centre stays hidden.
        assertTrue(h.text(), h.text().contains("11(票据)[12(缺发票)[13(电子票)]]") && !h.text().contains("旧"));
        // Switching the filter value to centre 5000000002 refocuses the tree root and loads only
        // that centre's opinion 21.
        h.step("{\"search\":{},\"current\":{\"FieldName\":[\"sscid.id\"],\"Value\":[\"5000000002\"]}}");
        assertTrue(h.text(), h.text().contains("tree focus root") && h.text().contains("21(旧)"));
        assertTrue(h.step("{\"fire\":\"filterContainerSetFlat\"}").text().endsWith("event {\"newFilter\":false}"));
    }

    @Test
    public void ap18_expandedNodeGetsSubtree() {
        Host h = open(9).step("{\"refreshNode\":\"11\"}");
        // Refreshing node 11 returns its whole subtree, so the grandchild 13 comes back with child
        // 12.
        assertTrue(h.text(), h.text().contains("node 11 children [12(缺发票)[13(电子票)]]"));
    }

    @Test
    public void ap19_copyNeedsPermission() {
        // User 9 holds a role on org 501, so copying opens the copy dialog with sscid 501.
        Host ok = open(9).step("{\"select\":[11]}").step("{\"operation\":\"tblcuscopy\"}");
        assertTrue(ok.text(), ok.text().contains("task_copyopinions {sscid=501}"));
        // User 8 has no role row, so a permission message appears and the copy dialog never opens.
        Host no = open(8).step("{\"select\":[11]}").step("{\"operation\":\"tblcuscopy\"}");
        assertTrue(no.text(), no.text().contains("无“常用审批意见”的“复制到目标”权限") && !no.text().contains("task_copyopinions"));
    }

    @Test
    public void ap20_copyReplacesTargetLevelByLevel() {
        // Closing the copy dialog with certainCopy set copies centre 501's tree into centre
        // 5000000002.
        Host h = open(9).step("{\"closed\":\"afterCopy\",\"data\":{\"certainCopy\":true,\"sscid\":5000000002}}");
        assertTrue(h.text(), h.text().contains("审批意见复制成功。"));
        // The left join yields null for the root, and for each child it tests whether the stored
        // longnumber equals the parent's longnumber, a dot and the child's number.
        String rows = String.join("\n", h.print(com.alibaba.fastjson.JSON.parseObject(
                "{\"sql\":\"select c.fname, c.flevel, c.flongnumber = p.flongnumber || '.' || c.fnumber from t_tk_appropinions c "
                + "left join t_tk_appropinions p on p.fid = c.fparentid where c.fsscid = 5000000002 order by c.flevel\"}")));
        // The old opinion must be gone, so the copy replaces the target centre's tree instead of
        // merging into it.
        assertTrue(rows, rows.contains("[票据, 1, null]") && rows.contains("[缺发票, 2, true]") && rows.contains("[电子票, 3, true]")
                && !rows.contains("旧"));
    }
}

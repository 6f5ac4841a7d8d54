/*
 * Tests AchieveTargetTreeListPlugin, the indicator list with a classify tree. It covers how the
 * tree filter follows the chosen org, and which deletes, news and copies are refused. Each test
 * opens the list on the scheme test's seed plus extra rows, then sends filter, selection, tree and
 * toolbar steps and reads the log.
 */
package kd.ssc.task.formplugin.achieve;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Host;

public class AchieveTargetTreeListPluginTest {

    /**
     * The extra text is appended to the shared rows, so an extra ssc_achievetarget table adds rows
     * 84 and 85.
     */
    private static Host open(String extra) {
        return Host.start("{\"rows\":{" + AchieveSchemeFormPluginTest.ROWS + extra + "},"
                + "\"plugin\":\"kd.ssc.task.formplugin.achieve.AchieveTargetTreeListPlugin\",\"form\":\"ssc_achievetarget\"}");
    }

    @Test
    public void mg20_treeLimitedToOrg() {
        // Org 501 owns classifies 71 and 72, so its tree filter also lists their ids. After
        // searching with org 502 the tree returns to the root and filters by createorg alone.
        Host h = open("").step("{\"filterInit\":[\"useorg.id\"],\"defaults\":{\"useorg.id\":[\"501\"]}}")
                .step("{\"search\":{},\"current\":{\"FieldName\":[\"useorg.id\"],\"Value\":[502]}}");
        assertTrue(h.text(), h.text().contains("tree refreshed, filter [createorg = 501 OR (id in [71, 72]), enable = 1]"));
        assertTrue(h.text(), h.text().contains("tree focus root\n  tree refreshed, filter [createorg = 502, enable = 1]"));
    }

    @Test
    public void mg21_deleteRefusedForManyOrPreset() {
        // Three attempts in turn: two rows selected, preset row 84 alone, then plain row 85 alone.
        // Only the last delete goes on.
        Host h = open(",\"ssc_achievetarget\":[{\"id\":84,\"ispreset\":true},{\"id\":85}]")
                .step("{\"select\":[84,85]}").step("{\"beforeItemClick\":\"tbldelete\"}")
                .step("{\"select\":[84]}").step("{\"beforeItemClick\":\"tbldelete\"}")
                .step("{\"select\":[85]}").step("{\"beforeItemClick\":\"tbldelete\"}");
        assertTrue(h.text(), h.text().contains("tip: 请选择一条数据。\n  item tbldelete cancelled"));
        assertTrue(h.text(), h.text().contains("tip: 预置的绩效指标不可删除，仅可禁用。\n  item tbldelete cancelled"));
        assertTrue(h.text(), h.text().endsWith("selected 1\n> {\"beforeItemClick\":\"tbldelete\"}\n  item tbldelete goes on"));
    }

    @Test
    public void mg22_newAndCopyNeedCodeRuleAndNode() {
        // Without a bos_coderule row for ssc_achievetarget, new is refused.
        Host h = open("").step("{\"operate\":\"new\",\"type\":\"New\"}");
        assertTrue(h.text(), h.text().endsWith("error: 操作失败，请配置编码规则后重试。\n  operation new cancelled"));
        // With a code rule, new first fails with no node selected and then fails again on a tree
        // node. It succeeds once classify 71 is selected, and a copy of two rows is refused.
        h = open(",\"bos_coderule\":[{\"bizobjectid\":\"ssc_achievetarget\"}]").step("{\"operate\":\"new\",\"type\":\"New\"}")
                .step("{\"treeSelect\":\"treeview\",\"node\":\"8609760E-EF83-4775-A9FF-CCDEC7C0B689\"}").step("{\"operate\":\"new\",\"type\":\"New\"}")
                .step("{\"treeSelect\":\"treeview\",\"node\":\"71\"}").step("{\"operate\":\"new\",\"type\":\"New\"}")
                .step("{\"select\":[81,82]}").step("{\"operate\":\"copy\",\"type\":\"Copy\"}");
        String t = h.text();
        assertTrue(t, t.contains("error: 请选择绩效指标分类。") && t.contains("error: 新增绩效指标时，不支持选择根节点。"));
        assertTrue(t, t.contains("\"node\":\"71\"}\n> {\"operate\":\"new\",\"type\":\"New\"}\n  operation new success"));
        assertTrue(t, t.endsWith("error: 不支持批量操作，请重新选择一行数据。\n  operation copy cancelled"));
    }

    @Test
    public void mg23_classifyDeleteGuarded() {
        // The SQL adds classify 73 owned by org 501 and classify 74 owned by org 502.
        Host h = open("").step("{\"sql\":\"insert into t_ssc_achieveclassify (fid, fcreateorgid) values (73, 501), (74, 502)\"}")
                .step("{\"filterInit\":[\"useorg.id\"],\"defaults\":{\"useorg.id\":[\"501\"]}}");
        // Node 72 is preset, 74 belongs to another org, 71 holds indicators, and 73 passes with no
        // message.
        for (String node : new String[] {"72", "74", "71", "73"}) {
            h.step("{\"treeSelect\":\"treeview\",\"node\":\"" + node + "\"}").step("{\"beforeClick\":\"btndel\"}");
        }
        String t = h.text();
        assertTrue(t, t.contains("error: 预置绩效指标分类不能删除。") && t.contains("error: 当前业务组织不是绩效指标分类的创建组织，不允许删除。"));
        assertTrue(t, t.contains("tip: 不能删除存在绩效指标的分类。"));
        assertTrue(t, t.endsWith("\"node\":\"73\"}\n> {\"beforeClick\":\"btndel\"}"));
    }
}

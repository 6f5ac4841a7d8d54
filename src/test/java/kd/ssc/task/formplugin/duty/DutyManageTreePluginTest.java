/*
 * Drives the duty management tree plugin, which builds an org tree and hosts the ssc_dutymanage
 * config form in a container next to it. open seeds an org tree, user roles, one duty row and an
 * app record. Each step then simulates a tree click, search, save, toolbar click, confirm or
 * close. config reaches the hosted form through the page id the plugin keeps in the page cache
 * under configFormPageIdCache, so it works only after the plugin has shown that form. Unsaved
 * changes in the hosted form make node switches and closing ask for confirmation.
 */
package kd.ssc.task.formplugin.duty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.form.IFormView;
import stub.Host;

public class DutyManageTreePluginTest {

    // org tree 100 > (501 > 503, 502); user 7 holds roles in 501 and 502, user 8 none; 501 has a duty row
    private static Host open(int user) {
        return Host.start("{\"user\":" + user + ",\"sql\":[\"INSERT INTO t_meta_bizapp (FID,FNUMBER) VALUES ('A1','ssc')\"],"
                + "\"rows\":{\"bos_org\":[{\"id\":100,\"number\":\"0\",\"name\":\"G\"},{\"id\":501,\"number\":\"1\",\"name\":\"C1\",\"parentid\":100},"
                + "{\"id\":502,\"number\":\"2\",\"name\":\"C2\",\"parentid\":100},{\"id\":503,\"number\":\"3\",\"name\":\"D\",\"parentid\":501}],"
                + "\"bos_user\":[{\"id\":7},{\"id\":8}],\"perm_userrole\":[{\"id\":1,\"user\":7,\"org\":501},{\"id\":2,\"user\":7,\"org\":502}],"
                + "\"ssc_dutymanage\":[{\"id\":601,\"sscorg\":501,\"sscbusinesstype\":\"1\"}]},"
                + "\"plugin\":\"kd.ssc.task.formplugin.duty.DutyManageTreePlugin\",\"form\":\"ssc_dutymanagetree\",\"app\":\"ssc\"}");
    }

    private static IFormView config(Host h) {
        // The page id is read fresh on every call, so after a node switch this returns the form
        // the plugin opened last.
        return h.view.getView(h.view.getPageCache().get("configFormPageIdCache"));
    }

    @Test
    public void mg40_treeBuiltAndFirstPermittedCenterOpened() {
        String out = open(7).text();
        // The tree focuses 501, the first center where user 7 holds a role, and opens its duty row
        // 601 for editing.
        assertTrue(out, out.contains("tree treeviewap node 100(G)[501(C1), 502(C2)]\n  tree treeviewap focus 501"));
        assertTrue(out, out.contains("show form ssc_dutymanage {sscId=501, canEdit=true, parentId=100} InContainer pk 601"));
        assertEquals("1", config(open(7)).getModel().getValue("sscbusinesstype"));
        out = open(8).text();
        // User 8 has no roles, so the save button is hidden and only the root is shown and
        // focused. The form opens for 100 with canEdit null and no pk.
        assertTrue(out, out.endsWith("visible false [btnsave]\n  tree treeviewap node 100(G)\n  tree treeviewap focus 100\n"
                + "  show form ssc_dutymanage {sscId=100, canEdit=null} InContainer pk null"));
    }

    @Test
    public void mg41_switchingNodePromptsForUnsavedChanges() {
        Host h = open(7).step("{\"treeClick\":\"502\",\"control\":\"treeviewap\",\"parent\":\"100\"}");
        // Clicking 502 first closes the previously hosted window, then opens 502 with no pk
        // because it has no duty row.
        assertTrue(h.text(), h.text().contains("client action closeWindow {pageId=") && h.text().endsWith("canEdit=true, parentId=100} InContainer pk null"));
        // Changing a value marks the hosted model as changed, which makes the next switch ask for
        // confirmation.
        config(h).getModel().setValue("sscbusinesstype", "2");
        h.step("{\"searchEnter\":\"searchap\",\"text\":\"C1\"}");
        assertTrue(h.text(), h.text().endsWith("focus 501\n  confirm data_change_confirm: 检测到您有内容更改，是否不保存直接切换？若不保存，将丢失这些更改的信息。 {2=返回保存, 6=直接切换}"));
        h.step("{\"confirm\":\"data_change_confirm\",\"result\":\"Cancel\"}");
        // Answering Cancel keeps focus on 502 and does not switch.
        assertTrue(h.text(), h.text().endsWith("tree treeviewap focus 502"));
        h.step("{\"searchEnter\":\"searchap\",\"text\":\"C1\"}").step("{\"confirm\":\"data_change_confirm\"}");
        // A confirm with no result given switches to 501 and reopens duty row 601.
        assertTrue(h.text(), h.text().endsWith("show form ssc_dutymanage {sscId=501, canEdit=true, parentId=100} InContainer pk 601"));
    }

    @Test
    public void mg42_searchFocusesAndOpensOrg() {
        Host h = open(7).step("{\"searchEnter\":\"searchap\",\"text\":\"C2\"}");
        assertTrue(h.text(), h.text().contains("tree treeviewap focus 502\n  client action closeWindow"));
        assertTrue(h.text(), h.text().endsWith("show form ssc_dutymanage {sscId=502, canEdit=true, parentId=100} InContainer pk null"));
        // A search that matches no org name only logs a tip.
        assertTrue(open(7).step("{\"searchEnter\":\"searchap\",\"text\":\"zz\"}").text().endsWith("tip: search zz: no org found"));
    }

    @Test
    public void mg43_saveAfterConfirmLocksHrType() {
        Host h = open(7).step("{\"operation\":\"save\"}");
        // Save asks for confirmation first, and the type set to 3 while that prompt is open is the
        // value that gets stored.
        assertTrue(h.text(), h.text().contains("confirm save_callback: 共享中心类型保存后不能轻易修改"));
        config(h).getModel().setValue("sscbusinesstype", "3");
        h.step("{\"confirm\":\"save_callback\",\"result\":\"Cancel\"}");
        // Cancelling the save confirmation writes nothing.
        assertTrue(!h.text().contains("保存成功"));
        h.step("{\"confirm\":\"save_callback\"}");
        assertTrue(h.text(), h.text().endsWith("success: 保存成功。\n  page ssc_dutymanage: enable false [sscbusinesstype]\n  send form action ssc_dutymanage"));
        // After the confirmed save, the hosted form's type field is disabled and its changed flag
        // is cleared, so a later switch will not prompt.
        assertTrue(config(h).log.contains("enable false [sscbusinesstype]") && !config(h).getModel().getDataChanged());
        // print runs the query against ssc_dutymanage, and the second output line holds the stored
        // type 3.
        assertTrue(h.print(com.alibaba.fastjson.JSON.parseObject("{\"entity\":\"ssc_dutymanage\",\"select\":\"sscbusinesstype\"}"))
                .get(1).equals("  [3]"));
    }

    @Test
    public void mg44_refreshAndUnsavedClosePrompt() {
        Host h = open(7).step("{\"itemClick\":\"btnrefresh\"}").step("{\"beforeClosed\":true}");
        // The refresh button invokes refresh on the hosted form. With no changes, closing goes
        // ahead.
        assertTrue(config(h).log.contains("invoke refresh") && h.text().endsWith("closing"));
        config(h).getModel().setValue("sscbusinesstype", "2");
        h.step("{\"beforeClosed\":true}");
        // With unsaved changes, closing is cancelled behind a prompt. Answering that close prompt
        // lets the next close attempt go through.
        assertTrue(h.text(), h.text().endsWith("{2=返回保存, 6=直接退出}\n  close cancelled"));
        h.step("{\"confirm\":\"close\"}").step("{\"beforeClosed\":true}");
        assertTrue(h.text(), h.text().endsWith("close\n> {\"beforeClosed\":true}\n  closing"));
    }
}

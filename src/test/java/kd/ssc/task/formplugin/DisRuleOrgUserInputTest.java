/*
 * Drives the dialog that picks one user group and its org range for a distribution rule. open
 * passes the centre id and an edit map. The edit map carries the groups already in the rule and,
 * when editing, the row's group, remark, orgs and index. The OK button checks orgs, group and
 * duplicates in turn before returning the choice, and the cancel button asks for confirmation only
 * once data has changed.
 */
package kd.ssc.task.formplugin;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Host;

public class DisRuleOrgUserInputTest {
    /** Centre 10 serves orgs 20 and 21; groups G1 (3000000050) and G2 (3000000051, already in the rule). */
    static Host open(String editMap) {
        return Host.start("{\"rows\":{\"bos_org\":[{\"id\":10},{\"id\":20,\"name\":\"O20\"},{\"id\":21,\"name\":\"O21\"}],"
                + "\"bos_org_orgrelation\":[{\"fromorg\":20,\"toorg\":10,\"viewtype\":\"ssc\"},{\"fromorg\":21,\"toorg\":10,\"viewtype\":\"ssc\"}],"
                + "\"task_usergroup\":[{\"id\":3000000050,\"number\":\"G1\",\"name\":\"G1\"},{\"id\":3000000051,\"number\":\"G2\",\"name\":\"G2\"}]},"
                + "\"plugin\":\"kd.ssc.task.formplugin.DisRuleOrgUserInput\",\"form\":\"task_dis_org_user_input\","
                + "\"params\":{\"sscid\":\"10\",\"dis_editmap\":" + editMap + "}}");
    }

    static Host edit() {
        // Editing row 0 with group G1 and both orgs; G1 is also in the selected list, so editing
        // keeps the group itself.
        return open("{\"usergroup\":3000000050,\"remark\":\"r\",\"orgrang\":[\"20\",\"21\"],\"rowindex\":0,"
                + "\"selectedUserGroupIdList\":[3000000050,3000000051]}");
    }

    @Test
    public void ds26_editFillsGroupAndOrgs() {
        String out = edit().step("{\"f7\":\"usergroup\"}").text();
        // The edit map fills the centre, the group and the remark before any user action.
        assertTrue(out, out.contains("value useorg = 10") && out.contains("value usergroup = 3000000050(G1)") && out.contains("value remark1 = r"));
        // The group lookup shows only enabled groups and passes the centre id.
        assertTrue(out, out.contains("custom [enable = 1]") && out.contains("sscId=10"));
    }

    @Test
    public void ds27_orgPickerReplacesCards() {
        // Picking org 21 in the picker replaces both existing org cards instead of adding to them.
        Host h = edit().step("{\"click\":\"imgorginput\"}").step("{\"closedRows\":\"orgrangeSelected\",\"rows\":[21]}")
                .step("{\"itemClick\":\"btnok\",\"toolbar\":\"toolbarap\"}");
        String out = h.text();
        // The picker is limited to orgs 20 and 21, the two with ssc relations to centre 10.
        assertTrue(out, out.contains("bos_listf7") && out.contains("id in [20, 21]"));
        assertTrue(out, out.contains("orglist=[21]"));
    }

    @Test
    public void ds28_okValidatesAndReturnsGroup() {
        // Each OK fails one check in turn: no orgs, then no group, then a group already in the
        // list, before a valid G1 succeeds.
        Host h = open("{\"selectedUserGroupIdList\":[3000000051]}").step("{\"itemClick\":\"btnok\"}")
                .step("{\"closedRows\":\"orgrangeSelected\",\"rows\":[20]}").step("{\"itemClick\":\"btnok\"}")
                .step("{\"set\":\"usergroup\",\"value\":3000000051}").step("{\"itemClick\":\"btnok\"}")
                .step("{\"set\":\"usergroup\",\"value\":3000000050}").step("{\"set\":\"remark1\",\"value\":\"n\"}")
                .step("{\"itemClick\":\"btnok\"}");
        String out = h.text();
        assertTrue(out, out.contains("组织范围不允许为空。") && out.contains("用户组不允许为空。") && out.contains("该用户组已存在于分配规则中。"));
        // The returned data names the group by id and name, with the picked orgs and the remark.
        assertTrue(out, out.contains("usergroupid=3000000050") && out.contains("userGroupName=G1") && out.contains("orglist=[20]") && out.contains("remark=n"));
    }

    @Test
    public void ds29_cancelAsksWhenChanged() {
        Host h = edit();
        // Marking the model unchanged makes the first cancel close at once.
        h.view.getModel().setDataChanged(false);
        // After the remark is changed, cancel asks for confirmation; answering Cancel keeps the
        // form open, and confirming with no result given closes it.
        h.step("{\"itemClick\":\"baritemap1\"}").step("{\"set\":\"remark1\",\"value\":\"x\"}").step("{\"itemClick\":\"baritemap1\"}")
                .step("{\"confirm\":\"continue_close\",\"result\":\"Cancel\"}").step("{\"confirm\":\"continue_close\"}");
        String out = h.text();
        // The first close comes before the prompt and the last close comes after the Cancel
        // answer.
        assertTrue(out, out.indexOf("close") < out.indexOf("检测到您有更改内容") && out.lastIndexOf("close") > out.indexOf("Cancel"));
    }
}

/*
 * Checks the board form plugin by starting a Host from a JSON scenario of orgs, users, role rows,
 * user and work groups and tasks, then reading the Host's text log. open builds that scenario for
 * a given user, form key and optional SQL seed, and each test gets a fresh Host, so only the step
 * calls within one Host build on each other. The tests cover the gate on opening, the iframe
 * source, and the messages posted to the iframe after it sends init, loadData or
 * loadUserGroupChart.
 */
package kd.ssc.task.formplugin.boardv2;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Host;

public class FSOMBoardPluginTest {

    // user 7 holds roles in org 500 (no center) and center 502; 501 and 502 are centers
    private static Host open(String user, String form, String sql) {
        // The sql argument is spliced raw into a JSON array, so callers pass either an empty
        // string for no statements or an already quoted and escaped SQL string.
        return Host.start("{\"user\":" + user + ",\"rows\":{\"bos_org\":[{\"id\":500,\"number\":\"O\",\"name\":\"O\"},"
                + "{\"id\":501,\"number\":\"C1\",\"name\":\"C1\",\"isscc\":\"1\"},{\"id\":502,\"number\":\"C2\",\"name\":\"C2\",\"isscc\":\"1\"}],"
                + "\"bos_user\":[{\"id\":1,\"issuperuser\":\"1\"},{\"id\":7},{\"id\":8}],"
                + "\"perm_userrole\":[{\"id\":1,\"user\":7,\"org\":502},{\"id\":2,\"user\":8,\"org\":500}],"
                + "\"task_usergroup\":[{\"id\":61,\"name\":\"G1\"}],\"task_workgroup\":[{\"id\":71,\"number\":\"W\",\"name\":\"W\","
                + "\"entryentity\":[{\"usergroup\":61}]}],"
                + "\"task_task\":[{\"id\":1,\"sscid\":502,\"usergroup\":61},{\"id\":2,\"sscid\":502},{\"id\":3,\"sscid\":501}]},"
                + "\"sql\":[" + sql + "],\"plugin\":\"kd.ssc.task.formplugin.boardv2.FSOMBoardPlugin\",\"form\":\"" + form + "\"}");
    }

    @Test
    public void mg37_openNeedsACenterOrg() {
        // User 8's only role is in org 500, which has no isscc flag, so opening is cancelled. User
        // 7 has a role in center 502 and user 1 is a superuser, so both open.
        assertTrue(open("8", "som_board", "").text().contains("open cancelled: 您所在的组织没有“共享中心”职能类型"));
        assertTrue(!open("7", "som_board", "").text().contains("open cancelled"));
        assertTrue(!open("1", "som_board", "").text().contains("open cancelled"));
    }

    @Test
    public void mg38_iframeSrcFromParamAndForm() {
        assertTrue(open("1", "som_board_quality", "").text()
                .contains("iframe iframeap src kingdee/fi/ssc/som_index/default.html#/overall/quality"));
        // A seeded board_url app parameter replaces the default page path, and the expected source
        // is that value with "index" appended for form som_board.
        assertTrue(open("1", "som_board", "\"INSERT INTO t_bas_appparam (FAPPID,FORGID,FKEY,FVALUE) VALUES ('task',100000,'board_url','http://b/#/')\"")
                .text().contains("iframe iframeap src http://b/#/index"));
    }

    @Test
    public void mg39_boardDataPostedToIframe() {
        Host h = open("7", "som_board", "").step("{\"customEvent\":\"iframeap\",\"args\":{\"content\":{\"msgType\":\"init\",\"board\":\"index\"}}}");
        // For checked org 502, tasks 1 and 2 are pending, which gives a total of 2. Only task 1
        // carries usergroup 61, so G1's pending chart value is 1. Work group 71 lists user group
        // 61, so W is the only classify.
        assertTrue(h.text(), h.text().contains("iframe iframeap post init * {board=index, checkedOrg=502, orgs=[{id=502, name=C2}], "
                + "data={pending=2, completed=0, total=2}, classifies=[{id=71, name=W}], curClassifyId=71, chartType=pending, "
                + "chart=[{id=61, name=G1, value=1}]}"));
        h.step("{\"customEvent\":\"iframeap\",\"args\":{\"content\":{\"msgType\":\"loadData\",\"board\":\"index\",\"org\":501}}}")
                .step("{\"customEvent\":\"iframeap\",\"args\":{\"content\":{\"msgType\":\"loadUserGroupChart\",\"curClassifyId\":71,\"chartType\":\"completed\"}}}");
        // Loading org 501 leaves only task 3, so pending is 1, while the orgs list still offers
        // just 502, the user's permitted center.
        assertTrue(h.text(), h.text().contains("post loadData * {board=index, checkedOrg=501, orgs=[{id=502, name=C2}], data={pending=1,"));
        // The chart-only reload sends empty board, org and data fields, yet still reports
        // checkedOrg 501 from the previous step. G1 has no completed tasks, so its value is 0.
        assertTrue(h.text(), h.text().endsWith("post loadUserGroupChart * {board=null, checkedOrg=501, orgs=[], data={}, classifies=[], "
                + "curClassifyId=71, chartType=completed, chart=[{id=61, name=G1, value=0}]}"));
    }
}

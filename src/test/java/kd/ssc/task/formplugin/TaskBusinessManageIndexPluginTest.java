/*
 * Tests drive TaskBusinessManageIndexPlugin through the stub Host. Host takes a JSON scenario with
 * the user, org, seeded rows, plugin and form. Each later step appends its events to one text
 * transcript, and the assertions search that transcript. open seeds two shared-service centers,
 * roles for user 1 only, two user groups created by center 501, and the index rows of
 * IndexDataAutoCalculateTaskTest. last cuts out the latest step, so a check reads only the figures
 * that step produced.
 */
package kd.ssc.task.formplugin;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Host;

public class TaskBusinessManageIndexPluginTest {

    /** The page for user 1 (roles in centers 501, 502) on the index rows of IndexDataAutoCalculateTaskTest, recomputed. */
    static Host open(int user) {
        Host h = Host.start("{\"user\":" + user + ",\"org\":501,\"rows\":{\"bos_org\":[{\"id\":501,\"name\":\"C1\",\"isscc\":\"1\"},"
                + "{\"id\":502,\"name\":\"C2\",\"isscc\":\"1\"}],\"perm_userrole\":[{\"user\":1,\"org\":501,\"role\":\"R\"},{\"user\":1,\"org\":502,\"role\":\"R\"}],"
                + "\"task_usergroup\":[{\"id\":301,\"name\":\"G1\",\"createorg\":501},{\"id\":302,\"name\":\"G2\",\"createorg\":501}],"
                + IndexDataAutoCalculateTaskTest.rows() + "},"
                + "\"plugin\":\"kd.ssc.task.formplugin.TaskBusinessManageIndexPlugin\",\"form\":\"task_businessmanageindex\"}");
        // Only user 1 is refreshed; any other user has no perm_userrole row, so opening is
        // expected to be cancelled and no step could run on the page.
        return user == 1 ? h.step("{\"click\":\"refreshbtn\"}") : h;
    }

    private static String last(Host h) {
        // Step output begins after the last "\n> " marker. A transcript with no step makes
        // lastIndexOf return -1, and substring then throws.
        return h.text().substring(h.text().lastIndexOf("\n> "));
    }

    @Test
    public void mg01_noPermittedCenterCancelsOpening() {
        // User 2 holds no role in any center, so the plugin must stop the page before it shows
        // anything.
        assertTrue(open(2).text().endsWith("open cancelled: 无当前菜单权限。"));
    }

    @Test
    public void mg02_mg10_opensThenRefreshRecomputes() {
        Host h = open(1);
        String t = h.text();
        // The center combo lists both permitted centers and defaults to org 501. The group combo
        // offers -1 as the unrestricted choice, then the groups created by 501.
        assertTrue(t, t.contains("combo sharecenter items [501=C1, 502=C2]\n  value sharecenter = 501\n  combo usergroup items [-1=不限, 301=G1, 302=G2]"));
        // These are read from the whole transcript: before the refresh the processing label still
        // shows 0.
        assertTrue(t, t.contains("label processing = 0") && t.contains("progress progressbarap started"));
        t = last(h);
        assertTrue(t, t.contains("label distributed = 2\n  label receivecomplete = 1\n  label complete = 1"));
        assertTrue(t, t.contains("value avguser[0] = 11\n  value taskefficiency[0] = 5.769\n  value finishcount[0] = 2\n  value rank[0] = 1"));
        assertTrue(t, t.contains("label processing = 3\n  label expire = 1\n  label tobeassigned = 1\n  label touploadimage = 1"));
        // Each series holds seven daily counts, split into tasks within and past their deadline.
        assertTrue(t, t.contains("series 未超期 [1, 1, 0, 0, 0, 0, 0]") && t.contains("series 已超期 [1, 0, 0, 0, 0, 0, 0]") && t.contains("dataSum =[2, 1, 0"));
    }

    @Test
    public void mg03_progressTickReloads() {
        String t = last(open(1).step("{\"progress\":\"progressbarap\"}"));
        assertTrue(t, t.contains("label distributed = 2") && t.contains("label processing = 3") && t.endsWith("progress progressbarap 12"));
    }

    @Test
    public void mg04_mg05_centerAndGroupChoice() {
        // The group lookup is filtered by the currently selected center, 501.
        Host h = open(1).step("{\"f7\":\"mulusergroup\"}");
        assertTrue(h.text(), h.text().endsWith("groupOwnCtl=false, sscId=501} null list null filter []"));
        // Narrowing to group 302 drops the processing count to 0 but keeps its upload-image task.
        String t = last(h.step("{\"setMul\":\"mulusergroup\",\"entity\":\"task_usergroup\",\"ids\":[302]}"));
        assertTrue(t, t.contains("label processing = 0") && t.contains("label touploadimage = 1") && t.contains("label distributed = 0"));
        // A live task is inserted for center 502 and a refresh runs while 501 is still selected.
        // Switching to 502 must then read that task: processing 1, and no groups, since none were
        // created by 502.
        h.step("{\"sql\":\"insert into t_tk_task (FID, FSSCID, FUSERGROUP, FPERSONID, FPOOLTYPE, FSTATE, FEXPIRESTATE, FRECEIVETIME) "
                + "values (9001, 502, 303, 11, '1', '1', '1', CURRENT_TIMESTAMP)\"}").step("{\"click\":\"refreshbtn\"}");
        t = last(h.step("{\"set\":\"sharecenter\",\"value\":\"502\"}"));
        assertTrue(t, t.contains("combo usergroup items [-1=不限]") && t.contains("label touploadimage = 0") && t.contains("label processing = 1"));
    }

    @Test
    public void mg06_mg07_tabsSwitchFigures() {
        Host h = open(1).step("{\"tabSelected\":\"tabap\",\"page\":\"thismonthbtn\"}");
        // the history rows were completed today and three days ago (in this month unless it began since)
        int month = IndexDataAutoCalculateTaskTest.day(-3, "").startsWith(IndexDataAutoCalculateTaskTest.day(0, "").substring(0, 7)) ? 2 : 1;
        assertTrue(h.text(), last(h).contains("label complete = " + month) && last(h).contains("label expirelabel_m = 本月完成"));
        String t = last(h.step("{\"tabSelected\":\"tabap1\",\"page\":\"handletotalbtn\"}"));
        assertTrue(t, t.contains("value handlerank[0] = 1\n  value taskuser[0] = 11\n  value finishtotal[0] = 2\n  value handlecount[0] = 3.00"));
        // a range other than the last seven days reads the task history itself
        t = last(h.step("{\"setDate\":\"daterangenum_startdate\",\"days\":-2}"));
        assertTrue(t, t.contains("value finishtotal[0] = 1\n  value handlecount[0] = 2.00"));
    }

    @Test
    public void mg08_otherDayChartReadsLiveTasks() {
        // Yesterday's chart is read from live tasks, so the not-overdue task moves to the second
        // day slot.
        String t = last(open(1).step("{\"setDate\":\"timenode\",\"days\":-1}"));
        assertTrue(t, t.contains("series 未超期 [0, 1, 0, 0, 0, 0, 0]") && t.contains("series 已超期 [1, 0, 0, 0, 0, 0, 0]"));
    }

    @Test
    public void mg09_countersOpenTaskList() {
        Host h = open(1).step("{\"click\":\"processing\"}").step("{\"click\":\"distributed\"}");
        String t = h.text();
        // Clicking a counter opens task_administrate with the pool type and a query filter. The
        // last click, on distributed, adds type=1 and a today-only date condition.
        assertTrue(t, t.contains("show form task_administrate") && t.contains("pooltype=1") && t.contains("qfilter="));
        assertTrue(t, last(h).contains("type=1") && last(h).contains("date=isToday"));
    }
}

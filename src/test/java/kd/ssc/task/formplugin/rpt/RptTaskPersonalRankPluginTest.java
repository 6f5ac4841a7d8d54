/*
 * Tests the query of the personal rank report. open seeds an active user group, one task in
 * process and several completed history rows. query builds a filter with a January receive-time
 * range, a rank selector and page id p1. getRankID reads what the previous query stored for that
 * page id, so it must follow a query step.
 */
package kd.ssc.task.formplugin.rpt;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Host;

public class RptTaskPersonalRankPluginTest {

    // group 61 (7, 8, 9) is active; 7 has a task in process (coefficient 2) and one done (1); 8 two done (3 + 0.5),
    // one of them received outside the range; 9 a done quality check task (left out)
    private static Host open() {
        return Host.start("{\"rows\":{\"bos_user\":[{\"id\":7,\"name\":\"A\"},{\"id\":8,\"name\":\"B\"},{\"id\":9,\"name\":\"C\"}],"
                + "\"task_usergroup\":[{\"id\":61,\"enable\":\"1\",\"status\":\"C\",\"isrobots\":\"0\",\"entryentity\":[{\"userfield\":7},{\"userfield\":8},{\"userfield\":9}]}],"
                + "\"task_task\":[{\"id\":1,\"personid\":7,\"pooltype\":\"1\",\"coefficient\":2,\"receivetime\":\"2026-01-05 00:00:00\"}],"
                + "\"task_taskhistory\":[{\"id\":2,\"personid\":7,\"pooltype\":\"2\",\"coefficient\":1,\"receivetime\":\"2026-01-05 00:00:00\",\"completetime\":\"2026-01-06 00:00:00\"},"
                + "{\"id\":3,\"personid\":8,\"pooltype\":\"2\",\"coefficient\":3,\"receivetime\":\"2026-01-06 00:00:00\",\"completetime\":\"2026-01-07 00:00:00\"},"
                + "{\"id\":4,\"personid\":8,\"pooltype\":\"2\",\"coefficient\":0.5,\"receivetime\":\"2025-12-01 00:00:00\",\"completetime\":\"2026-01-07 00:00:00\"},"
                + "{\"id\":5,\"personid\":9,\"pooltype\":\"2\",\"coefficient\":9,\"qualitysamplelibrary\":5,\"completetime\":\"2026-01-07 00:00:00\"}]},"
                + "\"plugin\":\"kd.ssc.task.formplugin.rpt.RptTaskPersonalRankPlugin\"}");
    }

    private static String query(String ranksel) {
        // The receive-time bounds drop history row 4, received in December, from the allocated
        // count.
        return "{\"query\":[[\"receivetime\",\">=\",{\"date\":\"2026-01-01\"}],[\"receivetime\",\"<=\",{\"date\":\"2026-01-31\"}],"
                + "[\"ranksel\",\"=\",\"" + ranksel + "\"],[\"pageID\",\"=\",\"p1\"]]}";
    }

    @Test
    public void mg32_rankedCountsAndScores() {
        String out = open().step(query("top5")).text();
        // B completed tasks 3 and 4 with coefficients 3 and 0.5, so the sum is 3.5 and taskcount
        // is 2, but only task 3 was received in range, so allocated is 1. A has task 1 processing
        // at 2.0 and task 2 done at 1.0, with 2 allocated. top5 orders by rankcoefficient, so B
        // comes first. Person 9's quality check task is excluded.
        assertTrue(out, out.contains("rows [personid, name, processing, allocated, taskcount, rankcoefficient, processingrankcoefficient]\n"
                + "    {personid=8, name=B, processing=0, allocated=1, taskcount=2, rankcoefficient=3.5, processingrankcoefficient=0.0}\n"
                + "    {personid=7, name=A, processing=1, allocated=2, taskcount=1, rankcoefficient=1.0, processingrankcoefficient=2.0}"));
        // a later query on the same report starts from the default order again
        out = open().step(query("tail5")).step(query("top5")).text();
        // The log is split at the last ranksel so the tail5 output and the later top5 output are
        // checked separately.
        String tail = out.substring(0, out.lastIndexOf("ranksel")), top = out.substring(out.lastIndexOf("ranksel"));
        // tail5 lists A before B, and the next top5 restores B before A, so the order does not
        // carry over between queries.
        assertTrue(out, tail.indexOf("personid=7, name=A,") < tail.indexOf("personid=8") && top.indexOf("personid=8") < top.indexOf("personid=7"));
    }

    @Test
    public void mg33_rankIdsFromCachedQuery() {
        String out = open().step(query("topAll")).step("{\"call\":\"getRankID\",\"args\":[\"p1\"]}").text();
        // The result is keyed by person id with the rank coefficients from the cached p1 query,
        // and an extra -1 entry comes first.
        assertTrue(out, out.endsWith("result: {-1=5.0, 8=3.5, 7=1.0}"));
    }
}

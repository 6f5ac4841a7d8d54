/*
 * Tests countTask, which rebuilds t_tk_counttask per person for ranges of 7, 30, 90 and 365 days.
 * The first test seeds groups, current tasks and history at chosen offsets from today. It checks
 * which tasks count in which range, and that the pre-inserted row is replaced. The second seeds
 * 1500 members with a task each, to check that counts spanning more than one page are all saved.
 */
package kd.ssc.task.service.rpt.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import stub.Host;

public class TaskCountServiceImplTest {

    private static String day(int offset) {
        // The L suffix makes the product long: as an int, offset * 86400000 would overflow beyond
        // about 24 days, and day(-41) needs 41. The time of day is fixed at 10:00.
        return new SimpleDateFormat("yyyy-MM-dd 10:00:00").format(new Date(System.currentTimeMillis() + offset * 86400000L));
    }

    @Test
    public void mg28_countsPerRangeRewritten() {
        // Shared opening fields for every task row, left unclosed so each row appends its own
        // fields.
        String t = "{\"sscid\":501,\"tasktypeid\":7,\"autoprocess\":\"0\",";
        // Expected rows leave out person 13 of robot group 302. Person 12 counts only the task
        // completed 40 days back, which falls outside 7 and 30 but inside 90 and 365. Its two rows
        // completed yesterday, one ishandled and one autoprocess, add nothing.
        Host h = Host.start("{\"rows\":{\"task_usergroup\":[{\"id\":301,\"enable\":\"1\",\"status\":\"C\",\"isrobots\":\"0\","
                + "\"entryentity\":[{\"userfield\":11},{\"userfield\":12}]},{\"id\":302,\"enable\":\"1\",\"status\":\"C\",\"isrobots\":\"1\","
                + "\"entryentity\":[{\"userfield\":13}]}],"
                + "\"task_task\":[" + t + "\"personid\":11,\"pooltype\":\"1\",\"coefficient\":2,\"receivetime\":\"" + day(0) + "\"},"
                + t + "\"personid\":13,\"pooltype\":\"1\",\"coefficient\":2,\"receivetime\":\"" + day(0) + "\"}],"
                + "\"task_taskhistory\":[" + t + "\"personid\":11,\"pooltype\":\"2\",\"coefficient\":1.5,\"receivetime\":\"" + day(-3)
                + "\",\"completetime\":\"" + day(-2) + "\"},"
                + t + "\"personid\":12,\"pooltype\":\"2\",\"coefficient\":1,\"receivetime\":\"" + day(-41) + "\",\"completetime\":\"" + day(-40) + "\"},"
                + t + "\"personid\":12,\"pooltype\":\"2\",\"coefficient\":1,\"ishandled\":\"1\",\"completetime\":\"" + day(-1) + "\"},"
                + "{\"sscid\":501,\"tasktypeid\":7,\"autoprocess\":\"1\",\"personid\":12,\"pooltype\":\"2\",\"completetime\":\"" + day(-1) + "\"}]},"
                + "\"sql\":[\"insert into t_tk_counttask (fid, fdaterange, fpersonid) values (1, 7, 99)\"],"
                + "\"plugin\":\"kd.ssc.task.service.rpt.impl.TaskCountServiceImpl\"}").step("{\"call\":\"countTask\"}");
        String rows = String.join("\n", h.print(JSON.parseObject("{\"entity\":\"task_counttask\",\"select\":"
                + "\"daterange,personid,processing,allocated,taskcount,rankcoefficient,processingrankcoefficient\",\"order\":\"daterange,personid\"}")));
        // Person 11 has one current task with coefficient 2, giving processing 1 and
        // processingrankcoefficient 2, and one finished task with 1.5, giving taskcount 1 and
        // rankcoefficient 1.5; allocated 2 counts both. The old row for person 99 is gone. The
        // replace calls trim zeros, so 1.5000000000 prints as 1.5 and 0E-10 as 0.
        assertEquals("rows task_counttask: [daterange, personid, processing, allocated, taskcount, rankcoefficient, processingrankcoefficient]\n"
                + "  [7, 11, 1, 2, 1, 1.5, 2]\n"
                + "  [30, 11, 1, 2, 1, 1.5, 2]\n"
                + "  [90, 11, 1, 2, 1, 1.5, 2]\n"
                + "  [90, 12, 0, 1, 1, 1, 0]\n"
                + "  [365, 11, 1, 2, 1, 1.5, 2]\n"
                + "  [365, 12, 0, 1, 1, 1, 0]", rows.replace("0E-10", "0").replaceAll("\\.0+\\b|(\\.\\d*?)0+\\b", "$1"));
    }

    @Test
    public void mg28_everyPageOfCountsSaved() {
        // system_range(1, 1500) yields 1500 group members and 1500 current tasks, one task per
        // person.
        Host h = Host.start("{\"rows\":{\"task_usergroup\":[{\"id\":301,\"enable\":\"1\",\"status\":\"C\",\"isrobots\":\"0\"}]},"
                + "\"sql\":[\"insert into t_tk_usergroupentry (fentryid, fid, fseq, fuserfieldid) select x, 301, x, x from system_range(1, 1500)\","
                + "\"insert into t_tk_task (fid, fsscid, ftasktypeid, fpersonid, fpooltype, fcoefficient, fqualitysamplelibraryid, freceivetime)"
                + " select x, 501, 7, x, '1', 1, 0, CURRENT_TIMESTAMP from system_range(1, 1500)\"],"
                + "\"plugin\":\"kd.ssc.task.service.rpt.impl.TaskCountServiceImpl\"}").step("{\"call\":\"countTask\"}");
        // 1500 people give two pages of counts per range
        String rows = String.join("\n", h.print(JSON.parseObject(
                "{\"sql\":\"select fdaterange, count(*) from t_tk_counttask group by fdaterange order by fdaterange\"}")));
        // Every range holds all 1500 people, so no page of counts is dropped.
        assertTrue(rows, rows.endsWith("  [7, 1500]\n  [30, 1500]\n  [90, 1500]\n  [365, 1500]"));
    }
}

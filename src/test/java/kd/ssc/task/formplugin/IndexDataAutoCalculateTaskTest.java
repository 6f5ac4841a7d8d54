/*
 * Runs the index calculation task on fixed task and history rows of centre 501 and reads back the
 * tables it writes. day builds dates relative to now, so the rows fall on today, yesterday and
 * earlier days whenever the test runs. run seeds the rows, sets the isCalAvgPerDay flag and a
 * stale processing row, then executes the task once. The business index, the per-user extension,
 * the sales index and the daily averages are each compared with expected rows.
 */
package kd.ssc.task.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import stub.Host;

public class IndexDataAutoCalculateTaskTest {

    static String day(int offset, String time) {
        // Digits and colons are not pattern letters, so the time text comes out verbatim; day(-1,
        // "10:00:00") gives yesterday's date at 10:00:00.
        return new SimpleDateFormat("yyyy-MM-dd " + time).format(new Date(System.currentTimeMillis() + offset * 86400000L));
    }

    /** Tasks and history of center 501, group 301: shared with the management page's test. */
    static String rows() {
        String t = "{\"sscid\":501,\"usergroup\":301,\"personid\":11,";
        // Each task row starts with the shared prefix t for centre 501, group 301 and person 11;
        // one row for group 302 has no person and uses pooltype 3.
        return "\"task_task\":[" + t + "\"pooltype\":\"1\",\"state\":\"1\",\"expirestate\":\"2\",\"receivetime\":\"" + day(-1, "10:00:00") + "\"},"
                + t + "\"pooltype\":\"1\",\"state\":\"0\",\"expirestate\":\"1\",\"receivetime\":\"" + day(-5, "10:00:00") + "\"},"
                + t + "\"pooltype\":\"1\",\"state\":\"1\",\"expirestate\":\"1\",\"receivetime\":\"" + day(0, "00:00:01") + "\"},"
                + t + "\"pooltype\":\"0\"},{\"sscid\":501,\"usergroup\":302,\"pooltype\":\"3\"},"
                + t + "\"pooltype\":\"1\",\"qualitysamplelibrary\":5,\"state\":\"16\",\"receivetime\":\"" + day(-1, "10:00:00") + "\"}],"
                + "\"task_taskhistory\":[" + t + "\"pooltype\":\"2\",\"coefficient\":2,\"costwaittime\":0.5,\"receivetime\":\""
                + day(0, "00:00:01") + "\",\"completetime\":\"" + day(0, "00:00:02") + "\"},"
                + t + "\"pooltype\":\"2\",\"coefficient\":0,\"expirestate\":\"2\",\"receivetime\":\"" + day(-4, "10:00:00")
                + "\",\"completetime\":\"" + day(-3, "10:00:00") + "\"}]";
    }

    static String index(Host h, String entity, String select) {
        // Ordering by the selected columns keeps the printed rows stable, so containment checks do
        // not depend on insertion order.
        return String.join("\n", h.print(JSON.parseObject("{\"entity\":\"" + entity + "\",\"select\":\"" + select + "\",\"order\":\"" + select + "\"}")));
    }

    private static Host run(String param) {
        // The seeded processing row has no centre, and the run must replace it, as the later check
        // for a null centre shows.
        return Host.start("{\"rows\":{" + rows() + ",\"task_paramcontrol\":[{\"id\":1,\"paramname\":\"isCalAvgPerDay\",\"paramvalue\":\"" + param + "\"}]},"
                + "\"sql\":[\"insert into t_tk_indexdata_update (fid, fpropname, fpropvalue) values (1, 'processing', 9)\"],"
                + "\"plugin\":\"kd.ssc.task.formplugin.IndexDataAutoCalculateTask\"}").step("{\"execute\":{}}");
    }

    @Test
    public void mg11_businessIndexRewritten() {
        Host h = run("1");
        String idx = index(h, "task_indexdata_update", "propname,sscid,usergroup,propvalue");
        // Entries ending with a comma only fix the prefix, so the value of curmonth_distributed is
        // left unchecked.
        for (String p : new String[] {"[chart_sevendays, 501, 301, 1]", "[chart_threedays, 501, 301, 1]", "[chart_threedays_ood, 501, 301, 1]",
                "[curmonth_distributed, 501, 301, ", "[expire, 501, 301, 1]", "[processing, 501, 301, 3]", "[tobeassigned, 501, 301, 1]",
                "[today_complete, 501, 301, 1]", "[today_distributed, 501, 301, 2]", "[today_receivecomplete, 501, 301, 1]",
                "[touploadimage, 501, 302, 1]"}) {
            assertTrue(idx, idx.contains(p));
        }
        // The stale processing row without a centre must be gone after the run.
        assertTrue(idx, !idx.contains("processing, null"));
        String ext = index(h, "task_indexdata_update_ext", "user,sscid,usergroup,taskcount,taskamount,costwaittime,taskefficiency");
        // Person 11 in group 301 gets one extension row holding a task count, an amount, a wait
        // time and an efficiency.
        assertTrue(ext, ext.contains("[11, 501, 301, 2, 3.00, 0.520, 5.769]"));
    }

    @Test
    public void mg12_salesIndexAndDailyAverages() {
        // Flag 0 means the daily averages have not been initialised yet, so this run builds them
        // from the whole history.
        Host h = run("0");
        String sale = index(h, "task_saleindexdata_update", "propname,user,sscid,propvalue");
        for (String p : new String[] {"[sale_complet, 11, 501, 1]", "[sale_expirestate, 11, 501, 1]", "[sale_myprocess, 11, 501, 3]",
                "[sale_normal, 11, 501, 2]", "[sale_pause, 11, 501, 1]", "[sale_pendinghandle, 11, 501, 1]", "[sale_quamyprocess, 11, 501, 1]"}) {
            assertTrue(sale, sale.contains(p));
        }
        String avg = index(h, "task_saleindex_avgdaily", "date,user,isquality,normalnum,expirenum");
        // The completed history row from three days ago counts as one expired task on that day.
        assertTrue(avg, avg.contains("[" + day(-3, "00:00:00") + ", 11, 0, 0, 1]"));
        assertTrue(avg, avg.contains("[" + day(0, "00:00:00") + ", 11, 0, 1, 0]"));
        // The first printed line is the header, so get(1) is the single flag row, with its
        // brackets removed; the run has set the flag to 1.
        assertEquals("1", h.print(JSON.parseObject("{\"sql\":\"select fparamvalue from t_tk_paramcontrol\"}")).get(1).trim().replaceAll("[\\[\\]]", ""));
        // once initialised only today's day is rebuilt
        h.step("{\"sql\":\"delete from t_tk_taskhistory\"}").step("{\"execute\":{}}");
        avg = index(h, "task_saleindex_avgdaily", "date,user,isquality,normalnum,expirenum");
        // With the history deleted, the older day survives and today's row, rebuilt from nothing,
        // drops out.
        assertTrue(avg, avg.contains(day(-3, "00:00:00")) && !avg.contains(day(0, "00:00:00")));
    }
}

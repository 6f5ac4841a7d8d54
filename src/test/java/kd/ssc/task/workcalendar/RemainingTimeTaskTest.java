/*
 * Holds the scenario rows the work calendar tests share and helpers to start a host and read a row
 * back, then runs RemainingTimeTask once. The test checks the rest hours, expire state, cost and
 * pause written for each task. Tasks take their time limit through their bill: type 11 maps to
 * child 41, whose entries give level 21 30 h with warning 10 and level 22 20 h with warning 5. The
 * quality tasks take 16 h from scheme 91 through sample library 81.
 */
package kd.ssc.task.workcalendar;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import stub.Host;

public class RemainingTimeTaskTest {
    // Rows shared by the work calendar core tests: centre 1001 works 09-12 and 13-18 on 2025-11-03..05
    // (8 h a day, nothing after, so "now" adds no work time); levels 21 (30 h, warn 10) and 22 (20 h).

    private static final String DAYS = "[{'day':3,'workPeriods':[{'start':900,'end':1200},{'start':1300,'end':1800}]},"
            + "{'day':4,'workPeriods':[{'start':900,'end':1200},{'start':1300,'end':1800}]},"
            + "{'day':5,'workPeriods':[{'start':900,'end':1200},{'start':1300,'end':1800}]}]";

    /**
     * Builds a normal task of centre 1001 with type 11, bill 31 and no sample library; receive is
     * the day and time appended to the month prefix, and more, when non-empty, starts with a
     * comma.
     */
    private static String task(int id, int level, String receive, String more) {
        return "{'id':" + id + ",'sscid':1001,'pooltype':'1','state':'1','tasktypeid':11,'billtype':31,'tasklevelid':" + level
                + ",'qualitysamplelibrary':0,'receivetime':'2025-11-" + receive + "'" + more + "}";
    }

    /**
     * The work periods are embedded as a string value in monthlyworkperiod_tag, and their single
     * quotes become escaped double quotes so the inner JSON survives inside the single-quoted
     * scenario. The state changes pause 501 from 09:00 to 13:00, which is three work hours since
     * 12 to 13 is not worked, and pause 503 on the last day with no resume.
     */
    public static final String ROWS = "'bos_org':[{'id':1001,'name':'C'}],"
            + "'task_tasktype':[{'id':11,'qualityjudge':'0'},{'id':12,'qualityjudge':'1'}],"
            + "'task_tasklevel':[{'id':21},{'id':22}],"
            + "'task_taskbill':[{'id':31,'entryentity':[{'tasktype':11,'childpkid':41}]}],"
            + "'task_taskbill_child':[{'id':41,'entryentitylevel':[{'priority':21,'timeliness':30,'warningtime':10},"
            + "{'priority':22,'timeliness':20,'warningtime':5}]}],"
            + "'ssc_userworkperiod':[{'id':61,'sscid':1001,'monthofyear':202511,'monthlyworkperiod_tag':'" + DAYS.replace("'", "\\\"") + "'}],"
            + "'task_qualitycheckscheme':[{'id':91,'taskduration':16,'warningtime':4}],"
            + "'task_qualitysamplelibrary':[{'id':81,'checkscheme':91,'issmart':'0','expirestate':'1'}],"
            + "'task_task':[" + task(501, 21, "03 09:00:00", "") + "," + task(502, 21, "05 17:00:00", "") + ","
            + task(503, 21, "03 09:00:00", ",'firstreceivetime':'2025-11-03 09:00:00'") + "," + task(504, 22, "03 09:00:00", "") + ","
            + task(505, 21, "05 18:00:00", "") + ","
            + "{'id':601,'sscid':1001,'pooltype':'1','state':'16','tasktypeid':12,'qualitysamplelibrary':81,'receivetime':'2025-11-03 09:00:00'},"
            + "{'id':602,'sscid':1001,'pooltype':'1','state':'16','tasktypeid':12,'qualitysamplelibrary':81,'receivetime':'2025-11-03 09:00:00'}],"
            + "'task_statechange':[{'id':71,'jobid':501,'oldjobstate':'1','newjobstate':'0','operation':'3','changetime':'2025-11-04 09:00:00'},"
            + "{'id':72,'jobid':501,'oldjobstate':'0','newjobstate':'1','operation':'4','changetime':'2025-11-04 13:00:00'},"
            + "{'id':73,'jobid':503,'oldjobstate':'1','newjobstate':'0','operation':'3','changetime':'2025-11-05 09:00:00'}],"
            + "'task_qcoperationrecord':[{'id':75,'taskid':602,'operation':'2','operationtime':'2025-11-04 09:00:00'},"
            + "{'id':76,'taskid':602,'operation':'3','operationtime':'2025-11-04 13:00:00'}]";

    /** Lays the rows and creates the given class. */
    public static Host start(String cls) {
        // Uses only the shared rows; tests that need more rows use
        // RemainingTimeCalculateImplTest's start.
        return Host.start("{'plugin':'" + cls + "','rows':{" + ROWS + "}}");
    }

    /** The first row a select gives, as the runner prints it. */
    public static String sql(Host h, String select) {
        return h.print(new com.alibaba.fastjson.JSONObject().fluentPut("sql", select)).get(1).trim();
    }

    /** t_tk_task's rest, expire state, cost and pause of a task, as the runner prints them. */
    public static String task(Host h, long id) {
        return sql(h, "select FRESTTIME, FEXPIRESTATE, FCOSTWAITTIME, FPAUSEWAITTIME from t_tk_task where FID = " + id);
    }

    @Test
    public void wc01_remainingTimeWritten() {
        // One execute covers every task in the rows, including the quality tasks.
        Host h = start("kd.ssc.task.workcalendar.RemainingTimeTask").step("{'execute':{}}");
        // 24 h worked less the 3 h pause, of 30 h: 9 h left, under the 10 h warning
        assertEquals("[9.0000000000, 3, 21.0000000000, 3.0000000000]", task(h, 501));
        // 502, received an hour before the last day ends, has 1 h worked: 29 of 30 left, with no
        // pause.
        assertEquals("[29.0000000000, 1, 1.0000000000, 0E-10]", task(h, 502));
        // the open pause counts to now: 24 h less 8 h paused
        assertEquals("[14.0000000000, 1, 16.0000000000, 8.0000000000]", task(h, 503));
        // Level 22 has 20 h, so 24 worked gives -4, which is overdue (state 2); 501's 9 h sits
        // under its 10 h warning, hence state 3.
        assertEquals("[-4.0000000000, 2, 24.0000000000, 0E-10]", task(h, 504));
        // quality task: 16 h scheme, 24 h worked; its sample library becomes overdue
        assertEquals("[-8.0000000000, 2, 24.0000000000, 0E-10]", task(h, 601));
        assertEquals("[2]", sql(h, "select FEXPIRESTATE from t_tk_checksamplelibrary"));
    }
}

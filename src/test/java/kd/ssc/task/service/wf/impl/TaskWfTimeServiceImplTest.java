/*
 * Feeds TaskWfTimeServiceImpl three completed history rows, each with one audit workflow node,
 * then runs statisticsWfTime for that day. The stored statistics are then queried per node and per
 * user, where stored hours come back as milliseconds.
 */
package kd.ssc.task.service.wf.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Host;

public class TaskWfTimeServiceImplTest {

    /**
     * A history row of centre 1001, type 11 and bill 31 for one person; cost is passed as text so
     * that decimals reach the JSON unquoted.
     */
    private static String his(int id, int person, String cost) {
        return "{'id':" + id + ",'sscid':1001,'tasktypeid':11,'billtype':31,'orgid':1001,'personid':" + person
                + ",'costwaittime':" + cost + ",'completetime':'2025-11-04 10:00:00'}";
    }

    /**
     * A workflow node row linked to history row his through taskhistoryid; the instance and
     * assignee ids reuse id, so each node is its own instance.
     */
    private static String wf(int id, int his) {
        return "{'id':" + id + ",'taskhistoryid':" + his + ",'processdefinitionid':1,'taskdefinitionkey':'audit',"
                + "'processinstanceid':" + id + ",'assignid':" + id + ",'completetime':'2025-11-04 10:00:00'}";
    }

    /** Two people's audit nodes done on 2025-11-04 (1.5 h and 0.5 h), counted once or twice. */
    private static Host counted(int runs) {
        Host h = Host.start("{'plugin':'kd.ssc.task.service.wf.impl.TaskWfTimeServiceImpl','rows':{"
                + "'task_tasktype':[{'id':11,'name':'Audit'}],'task_taskhistory':[" + his(801, 5, "1.5") + "," + his(802, 6, "0.5") + ","
                + his(803, 6, "0.25") + "],'task_wftask':[" + wf(901, 801) + "," + wf(902, 802) + "," + wf(903, 803) + "]}}");
        // With runs of 0, only the rows are laid, so t_tk_wftimestatistics stays empty.
        for (int i = 0; i < runs; i++) {
            h.step("{'call':'statisticsWfTime','args':[{'date':'2025-11-04 08:00:00'}]}");
        }
        return h;
    }

    @Test
    public void wc17_statisticsPerPersonReplaced() {
        Host h = counted(2);
        // Element 1 of print is the count row; 2 after two runs shows the second run replaced its
        // rows rather than adding to them.
        assertEquals("[2]", h.print(com.alibaba.fastjson.JSON.parseObject("{'sql':'select count(*) from t_tk_wftimestatistics'}")).get(1).trim());
        h.print(com.alibaba.fastjson.JSON.parseObject("{'sql':'select FPERSONID, FCOUNT, FTIMESUM, FTIMEMAX from t_tk_wftimestatistics order by FPERSONID'}"));
        // Person 6 has 0.5 h and 0.25 h: count 2, sum 0.75, max 0.5.
        assertTrue(h.text().contains("[5, 1, 1.5000000000, 1.5000000000]\n  [6, 2, 0.7500000000, 0.5000000000]"));
    }

    @Test
    public void wc18_byNodeInMilliseconds() {
        Host h = counted(1).step("{'call':'getStaticsByNode','args':['2025-11-01','2025-11-30']}");
        // Node sum is 1.5 + 0.75 = 2.25 h × 3,600,000 = 8,100,000 ms, and max is 1.5 h = 5,400,000
        // ms, over 3 instances; the name comes from task_tasktype 11.
        assertTrue(h.text(), h.text().contains("result: [{") && h.text().contains("SUMDURATION=8100000")
                && h.text().contains("MAXDURATION=5400000") && h.text().contains("INSTANCECOUNT=3") && h.text().contains("NODEID=audit")
                && h.text().contains("NODENAME=Audit"));
        // With no statistics rows and a null end date, the result is an empty list.
        assertTrue(counted(0).step("{'call':'getStaticsByNode','args':['2025-11-01',null]}").text().contains("result: []"));
    }

    @Test
    public void wc18_fractionOfAMillisecondRounded() {
        // a third of an hour as stored is 1,199,999.99988 ms
        Host h = counted(1).step("{'sql':'update t_tk_wftimestatistics set FTIMESUM = 0.3333333333, FTIMEMAX = 0.3333333333'}")
                .step("{'call':'getStaticsByNode','args':['2025-11-01','2025-11-30']}");
        // Both rows now hold a third of an hour; the sum of 2,399,999.99976 and the max each round
        // to the nearest millisecond.
        assertTrue(h.text(), h.text().contains("SUMDURATION=2400000") && h.text().contains("MAXDURATION=1200000"));
    }

    @Test
    public void wc19_byUser() {
        Host h = counted(1).step("{'call':'getStaticsByUser','args':['2025-11-01','2025-11-30']}");
        // 2,700,000 ms is person 6's 0.75 h; person 5 would show 5,400,000.
        assertTrue(h.text(), h.text().contains("USERID=5") && h.text().contains("USERID=6") && h.text().contains("SUMDURATION=2700000"));
    }
}

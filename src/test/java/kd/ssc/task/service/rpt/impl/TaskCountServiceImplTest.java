package kd.ssc.task.service.rpt.impl;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import stub.Host;

public class TaskCountServiceImplTest {

    private static String day(int offset) {
        return new SimpleDateFormat("yyyy-MM-dd 10:00:00").format(new Date(System.currentTimeMillis() + offset * 86400000L));
    }

    @Test
    public void mg28_countsPerRangeRewritten() {
        String t = "{\"sscid\":501,\"tasktypeid\":7,\"autoprocess\":\"0\",";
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
        assertEquals("rows task_counttask: [daterange, personid, processing, allocated, taskcount, rankcoefficient, processingrankcoefficient]\n"
                + "  [7, 11, 1, 2, 1, 1.5, 2]\n"
                + "  [30, 11, 1, 2, 1, 1.5, 2]\n"
                + "  [90, 11, 1, 2, 1, 1.5, 2]\n"
                + "  [90, 12, 0, 1, 1, 1, 0]\n"
                + "  [365, 11, 1, 2, 1, 1.5, 2]\n"
                + "  [365, 12, 0, 1, 1, 1, 0]", rows.replace("0E-10", "0").replaceAll("\\.0+\\b|(\\.\\d*?)0+\\b", "$1"));
    }
}

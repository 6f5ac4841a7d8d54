package kd.ssc.task.disRebuild.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Host;

public class DistributionTest {
    /** Centre 10, org 20 (21 uncovered); group 50 with users 101 (one task in hand) and 102; rule 60 covers org 20. */
    public static final String ROWS = "\"bos_org\":[{\"id\":10,\"name\":\"SSC\",\"isscc\":\"1\"},{\"id\":20,\"name\":\"O1\"},{\"id\":21,\"name\":\"O2\"}],"
            + "\"bos_user\":[{\"id\":101,\"name\":\"u1\"},{\"id\":102,\"name\":\"u2\"}],"
            + "\"task_tasktype\":[{\"id\":30,\"number\":\"T\"}],\"task_taskbill\":[{\"id\":40,\"number\":\"B\"}],"
            + "\"ssc_scenario_def\":[{\"id\":3,\"number\":\"notmatched\"}],"
            + "\"task_usergroup\":[{\"id\":50,\"number\":\"G\",\"createorg\":10,\"entryentity\":[{\"userfield\":101},{\"userfield\":102}]}],"
            + "\"task_disrule\":[{\"id\":60,\"number\":\"R\",\"ssccenter\":10,\"tasktype\":30,\"entryentity\":[{\"billtype\":40}],"
            + "\"entryentity1\":[{\"usergroup\":50,\"orgrange\":[{\"fbasedataid\":20}]}]}],";

    public static String task(long id, long org, String pool, String state, long person) {
        return "{\"id\":" + id + ",\"billnumber\":\"B" + id + "\",\"billid\":\"" + id + "\",\"sscid\":10,\"orgid\":" + org
                + ",\"tasktypeid\":30,\"billtype\":40,\"pooltype\":\"" + pool + "\",\"state\":\"" + state + "\",\"personid\":" + person + "}";
    }

    static Host start(String tasks) {
        return Host.start("{\"user\":9,\"plugin\":\"kd.ssc.task.disRebuild.engine.Distribution\",\"rows\":{" + ROWS
                + "\"task_task\":[" + tasks + "]}}");
    }

    static String tasks(Host h) {
        return String.join("\n", h.print(com.alibaba.fastjson.JSON.parseObject(
                "{\"entity\":\"task_task\",\"select\":\"id,personid.id,usergroup,state,pooltype\",\"order\":\"id\"}")));
    }

    @Test
    public void ds01_tasksGoToLeastLoadedMember() {
        Host h = start(task(70, 20, "1", "1", 101) + "," + task(71, 20, "0", "9", 0) + "," + task(72, 20, "0", "9", 0)
                + "," + task(73, 21, "0", "9", 0));
        h.step("{\"call\":\"autoDistribution\",\"args\":[null,\"AUTO_DIS_1\",true]}");
        String t = h.text() + tasks(h);
        assertTrue(t, t.contains("[71, 102, 50, 1, 1]") && t.contains("[72, 101, 50, 1, 1]"));
        assertTrue(t, t.contains("[73, null, null, 10, 0]"));
        String sc = String.join("\n", h.print(com.alibaba.fastjson.JSON.parseObject(
                "{\"entity\":\"task_statechange\",\"select\":\"jobid,oldjobstate,newjobstate,operation,allocatedpersonid\",\"order\":\"jobid\"}")));
        assertTrue(sc, sc.contains("[71, 9, 1, 8, 102]") && sc.contains("[72, 9, 1, 8, 101]"));
        assertEquals(sc, 3, sc.split("\n").length);
        String mon = String.join("\n", h.print(com.alibaba.fastjson.JSON.parseObject(
                "{\"entity\":\"ssc_monitorexception\",\"select\":\"taskid,scenario\"}")));
        assertTrue(mon, mon.contains("[73, 3]"));
    }

    static final String WAITING = task(71, 20, "0", "9", 0) + "," + task(72, 21, "0", "9", 0);

    @Test
    public void ds02_manualMatchListsRuleGroups() {
        Host h = start(WAITING);
        h.step("{\"callRows\":\"manualDistribution\",\"args\":[71,{\"load\":\"task_disrule\",\"ids\":[60]},false,[]]}")
                .step("{\"callRows\":\"manualDistribution\",\"args\":[72,{\"load\":\"task_disrule\",\"ids\":[60]},false,[]]}")
                .step("{\"callRows\":\"manualDistribution\",\"args\":[999,{\"load\":\"task_disrule\",\"ids\":[60]},false,[]]}");
        String out = h.text();
        assertTrue(out, out.contains("result: {60=[50]}") && out.indexOf("result: {}") < out.lastIndexOf("result: {}"));
    }

    @Test
    public void ds03_manualBatchAssignsLockedTasks() throws Exception {
        Host h = start(WAITING);
        kd.bos.dataentity.entity.DynamicObject[] tasks = kd.bos.servicehelper.BusinessDataServiceHelper.load(new Object[] {71L, 72L},
                kd.bos.entity.EntityMetadataCache.getDataEntityType("task_task"));
        java.util.List<kd.bos.dataentity.entity.DynamicObject> list = new java.util.ArrayList<>(java.util.Arrays.asList(tasks));
        kd.ssc.task.helper.MutexCacheHelper.putMutexCache4Dist(72L);
        StringBuilder msg = new StringBuilder();
        java.util.List<Long> ids = Distribution.manualDisTaskDeal4Batch(50L, 102L, list, msg);
        kd.ssc.task.helper.MutexCacheHelper.removeMutexCache4Dist(72L);
        assertEquals("[71]", ids.toString());
        assertTrue(msg.toString(), msg.toString().contains("B72：任务正在被分配或审批中。"));
        String t = tasks(h);
        assertTrue(t, t.contains("[71, 102, 50, 1, 1]") && t.contains("[72, 0, null, 9, 0]"));
        assertTrue(kd.bos.servicehelper.QueryServiceHelper.exists("task_statechange", new kd.bos.orm.query.QFilter[] {
            new kd.bos.orm.query.QFilter("jobid", "=", 71L), new kd.bos.orm.query.QFilter("operation", "=", "9")}));
    }

    @Test
    public void ds04_failedAutoAuditRedistributed() {
        Host h = start(task(71, 20, "1", "1", 999) + "," + task(72, 21, "1", "1", 999));
        h.step("{\"call\":\"trans2Redist\",\"args\":[{\"71\":{\"errorInfo\":\"no\"},\"72\":{\"errorInfo\":\"no\"}}]}");
        String t = h.text() + tasks(h);
        assertTrue(t, t.contains("result: [71]") && t.contains("[71, 101, 50, 1, 1]") && t.contains("[72, 999, null, 10, 1]"));
    }

    @Test
    public void ds05_userAsksForTasks() {
        Host h = start(WAITING + "," + task(73, 20, "0", "9", 0));
        h.step("{\"call\":\"askTaskDistribution\",\"args\":[101,10,null,1]}")
                .step("{\"call\":\"askTaskDistributionFast\",\"args\":[103,10,null,5]}");
        String t = h.text() + tasks(h);
        assertTrue(t, t.contains("result: [71]") && t.contains("result: []") && t.contains("[73, 0, null, 9, 0]"));
    }

    @Test
    public void ds06_preDistributionOnlyWaitingStates() {
        Host h = start(task(71, 20, "0", "11", 0) + "," + task(72, 20, "0", "2", 0));
        h.step("{\"call\":\"preDisTask\",\"args\":[[71,72],10]}").step("{\"call\":\"preDisTask\",\"args\":[[71],0]}");
        assertTrue(h.text(), h.text().contains("result: [71]") && h.text().contains("result: []"));
    }

    @Test
    public void ds07_monitorRetryByDisType() {
        Host h = start(WAITING);
        h.step("{\"call\":\"retryDistribution\",\"args\":[71,2]}").step("{\"call\":\"retryDistribution\",\"args\":[71,1]}");
        assertTrue(h.text(), h.text().contains("result: false") && h.text().contains("result: true"));
    }
}

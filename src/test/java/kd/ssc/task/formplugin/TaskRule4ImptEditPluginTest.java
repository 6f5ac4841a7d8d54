/*
 * Exercises TaskRule4ImptEditPlugin's import checks on the task_taskbill form. Host.start seeds
 * tables and the distributed cache, step feeds an import event, and text returns the log. Each
 * test builds its seed JSON, imports rows, then searches the log for resolved ids, per-row error
 * messages or a cancelled row.
 */
package kd.ssc.task.formplugin;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Host;

public class TaskRule4ImptEditPluginTest {
    @Test
    public void ds41_importRowsCheckedAndLinked() {
        // The cache names centre number S, which bos_org maps to id 10. Org 20 (o1) is related to
        // 10 under the ssc view and org 21 (o2) is not, type 31 has enable 0, and classify 7 has
        // isleaf 0. Each of these seed rows trips exactly one check in the rows below.
        Host h = Host.start("{\"distCache\":{\"ssc\":{\"sscNumber\":\"S\"}},\"rows\":{\"bos_org\":[{\"id\":10,\"number\":\"S\"},{\"id\":20,\"number\":\"o1\"},{\"id\":21,\"number\":\"o2\"}],"
                + "\"bos_org_orgrelation\":[{\"fromorg\":20,\"toorg\":10,\"viewtype\":\"ssc\"}],\"bos_formmeta\":[{\"id\":\"f1\",\"number\":\"er_bill\"}],"
                + "\"task_externalerp\":[{\"id\":5,\"number\":\"EAS\"}],\"task_tasktype\":[{\"id\":30,\"number\":\"T\",\"orgfield\":10},"
                + "{\"id\":31,\"number\":\"T2\",\"orgfield\":10,\"enable\":\"0\"}],\"idi_schema\":[{\"id\":6,\"number\":\"I\",\"sourceentitynumber\":\"f1\"}],"
                + "\"task_billclassify\":[{\"id\":7,\"number\":\"C\",\"isleaf\":\"0\",\"ssccenter\":10}]},"
                + "\"plugin\":\"kd.ssc.task.formplugin.TaskRule4ImptEditPlugin\",\"form\":\"task_taskbill\"}");
        String ok = "{\"number\":\"R1\",\"name\":{\"zh_CN\":\"r1\"},\"ssccenter\":{\"number\":\"x\"},\"bindbill_new\":{\"number\":\"er_bill\"},"
                + "\"externalerp\":{\"number\":\"EAS\"},\"sscbillorgpar\":{\"number\":\"o1\"},\"entryentity\":[{\"tasktype\":{\"number\":\"T\"},"
                + "\"datainsightschema\":{\"number\":\"I\"}}]}";
        // This row packs several faults into one record so that all of their messages appear
        // together: an empty centre, unknown system X, a non-leaf classify C, isembed true, the
        // undelegated org o2, the disabled type T2 and a blank second entry row.
        String bad = "{\"number\":\"R2\",\"name\":{\"zh_CN\":\"r2\"},\"ssccenter\":{},\"bindbill_new\":{\"number\":\"er_bill\"},"
                + "\"externalerp\":{\"number\":\"X\"},\"billclassify\":{\"number\":\"C\"},\"isembed\":true,\"sscbillorgpar\":{\"number\":\"o2\"},"
                + "\"entryentity\":[{\"tasktype\":{\"number\":\"T2\"}},{}]}";
        h.step("{\"import\":[" + ok + "," + bad + ",{\"number\":\"R3\",\"name\":{\"zh_CN\":\"r3\"},\"ssccenter\":{},\"bindbill_new\":{\"number\":\"none\"}}]}");
        String out = h.text();
        // The ok row's centre keeps its own number x but gains id 10 from the cached centre, and
        // task type T is linked as id 30.
        assertTrue(out, out.contains("import row 0: ") && out.contains("\"ssccenter\":{\"number\":\"x\",\"id\":\"10\"}") && out.contains("\"id\":30"));
        assertTrue(out, out.contains("任务类型（T2）已禁用；") && out.contains("所属系统（X）不存在；") && out.contains("第2行分录的任务类型不能为空；"));
        assertTrue(out, out.contains("单据分类（C）不是末级分类；") && out.contains("组织（o2）未委托该共享中心；") && out.contains("嵌入式单据须录入绑定表单；"));
        assertTrue(out, out.contains("来源单据（none）不存在；"));
    }

    @Test
    public void ds41_rowWithoutCentreIsStillChecked() {
        // Only org 10 is seeded and the row gives neither a centre nor a source bill. The row is
        // still checked, so it is cancelled with the source bill printed as null.
        String out = Host.start("{\"distCache\":{\"ssc\":{\"sscNumber\":\"S\"}},\"rows\":{\"bos_org\":[{\"id\":10,\"number\":\"S\"}]},"
                + "\"plugin\":\"kd.ssc.task.formplugin.TaskRule4ImptEditPlugin\",\"form\":\"task_taskbill\"}")
                .step("{\"import\":[{\"number\":\"R1\",\"name\":{\"zh_CN\":\"r1\"}}]}").text();
        assertTrue(out, out.contains("import row 0 cancelled: [来源单据（null）不存在；]"));
    }
}

package kd.ssc.task.common.smartscheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import stub.Host;

public class TrainDataUtilTest {

    private static final String ROWS = "\"bos_orgpattern\":[{\"id\":61,\"name\":\"Company\"}],\"bos_org\":[{\"id\":501},{\"id\":502,\"orgpattern\":61}],"
            + "\"bos_user\":[{\"id\":11,\"entryentity\":[{\"dpt\":502,\"position\":\"Clerk\",\"ispartjob\":\"0\"}]},{\"id\":12}],"
            + "\"task_externalerp\":[{\"id\":427215148743160832,\"number\":\"KDCC\"}],\"task_tasktype\":[{\"id\":701,\"name\":\"Audit\"}],"
            + "\"task_taskbill\":[{\"id\":801,\"bindbill\":\"F3\",\"externalerp\":427215148743160832}],"
            + "\"task_creditfiles\":[{\"id\":1,\"user\":11,\"creditvalue\":88}],\"task_statechangehis\":[{\"id\":1,\"jobid\":2001,\"newjobstate\":\"0\"}],"
            + "\"task_taskhistory\":[{\"id\":2001,\"creator\":11,\"personid\":12,\"sscid\":501,\"tasktypeid\":701,\"autoprocess\":\"0\"},"
            + "{\"id\":4101,\"qualitysamplelibrary\":3001,\"sourcetaskid\":2001,\"state\":\"22\",\"billtype\":801,\"billid\":\"7001\","
            + "\"billnumber\":\"BX1\",\"taskcreatetime\":\"2026-11-05 10:00:00\",\"qualityresult\":\"1\",\"personid\":12,\"creator\":11}]";

    @Test
    public void qs34_trainingRowsFromRecentQualityTasks() {
        Host h = Host.start("{\"rows\":{" + ROWS + "},\"sql\":[\"INSERT INTO T_META_FORMDESIGN (FID,FNUMBER,FNAME) VALUES ('F3','er_paybill','Pay')\"],"
                + "\"plugin\":\"kd.ssc.task.common.smartscheme.TrainDataUtil\"}");
        assertNull(TrainDataUtil.getData());
        h.step("{\"sql\":\"UPDATE t_tk_taskhistory SET FCOMPLETETIME = CURRENT_TIMESTAMP WHERE FID = 4101\"}");
        List<TaskAITrainDTO> dtos = TrainDataUtil.getData();
        assertEquals(1, dtos.size());
        TaskAITrainDTO d = dtos.get(0);
        assertEquals("4101 BX1 Pay 202611 true Company Clerk 88.0000000000 Audit true 0", String.join(" ", d.getId(), d.getRecord_num(),
                d.getRecord_type(), "" + d.getCreate_month(), d.getLabel(), d.getOrganization(), d.getJob(), d.getCredit_score(),
                d.getTask_type(), d.getIf_return(), d.getIf_exemption()));
        assertEquals("1 1 1.00", d.getExtract_num() + " " + d.getShare_num() + " " + d.getAccuracy());
        assertEquals(new BigDecimal("1.00"), d.getAccuracy());
    }
}

/*
 * Checks that TrainDataUtil.getData builds training rows only from quality-sample history tasks
 * that have a completion time. Each row carries fields joined from org pattern, user job entry,
 * credit file, task type and bill form name. Both tests start a Host with the seed rows plus one
 * form-design insert, then alter completion times with SQL before calling getData.
 */
package kd.ssc.task.common.smartscheme;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Host;

public class TrainDataUtilTest {

    /**
     * Quality task 4101 (state 22, result 1) inspects source task 2001, which was handled by user
     * 12 and created by user 11. User 11's department 502 has pattern Company and position Clerk,
     * and the credit value is 88. Bill type 801 points at form F3, whose name Pay comes from the
     * inserted T_META_FORMDESIGN row.
     */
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
        // No history row has FCOMPLETETIME yet, so this first call yields result: null.
        h.step("{\"call\":\"getData\"}");
        // Stamping 4101 with the current time makes it eligible, and the second call returns a row
        // with accuracy 1.00 for its single correct result.
        h.step("{\"sql\":\"UPDATE t_tk_taskhistory SET FCOMPLETETIME = CURRENT_TIMESTAMP WHERE FID = 4101\"}").step("{\"call\":\"getData\"}");
        String out = h.text();
        assertTrue(out, out.contains("result: null\n") && out.contains("result: [{\"accuracy\":1.00,"));
        // The fragments are split on single spaces, so none of them may contain a space.
        // record_type Pay shows the form name was resolved through bill type 801.
        for (String p : ("\"create_month\":202611 \"credit_score\":\"88.0000000000\" \"extract_num\":1 \"id\":\"4101\" \"if_exemption\":\"0\" \"if_return\":\"true\" "
                + "\"job\":\"Clerk\" \"label\":\"true\" \"organization\":\"Company\" \"record_num\":\"BX1\" \"record_type\":\"Pay\" \"share_num\":1 "
                + "\"task_type\":\"Audit\"").split(" ")) {
            assertTrue(p + " in " + out, out.contains(p));
        }
    }

    @Test
    public void qs34_accuracyOfEachHandlerFromOwnNewestTasks() {
        StringBuilder later = new StringBuilder();
        // Fifty quality tasks for handler 13 (ids 5001 to 5050), each with result 0 and a
        // completion time far in the future, so they are newer than anything stamped now.
        for (int id = 5001; id <= 5050; id++) {
            later.append(",{\"id\":").append(id).append(",\"qualitysamplelibrary\":3001,\"personid\":13,\"state\":\"22\",\"qualityresult\":\"0\",\"completetime\":\"2099-01-01 00:00:00\"}");
        }
        // Prepends source task 2002 and quality task 4102 for handler 13 to the history array. The
        // trailing comma joins the existing entries.
        String rows = ROWS.replace("\"task_taskhistory\":[", "\"task_taskhistory\":[{\"id\":2002,\"creator\":11,\"personid\":13,\"sscid\":501,\"tasktypeid\":701},"
                + "{\"id\":4102,\"qualitysamplelibrary\":3001,\"sourcetaskid\":2002,\"state\":\"22\",\"billtype\":801,\"billid\":\"7002\","
                + "\"billnumber\":\"BX2\",\"taskcreatetime\":\"2026-11-05 10:00:00\",\"qualityresult\":\"1\",\"personid\":13,\"creator\":11}" + later + ",");
        Host h = Host.start("{\"rows\":{" + rows + "},\"sql\":[\"INSERT INTO T_META_FORMDESIGN (FID,FNUMBER,FNAME) VALUES ('F3','er_paybill','Pay')\"],"
                + "\"plugin\":\"kd.ssc.task.common.smartscheme.TrainDataUtil\"}");
        h.step("{\"sql\":\"UPDATE t_tk_taskhistory SET FCOMPLETETIME = CURRENT_TIMESTAMP WHERE FID IN (4101, 4102)\"}").step("{\"call\":\"getData\"}");
        String out = h.text();
        // Only checks that both handlers' stamped tasks, BX1 and BX2, appear despite handler 13's
        // many newer rows.
        assertTrue(out, out.contains("\"record_num\":\"BX1\"") && out.contains("\"record_num\":\"BX2\""));
    }
}

/*
 * Drives the algorithm-model list plugin through the stub Host, using a JSON fixture of model
 * rows, approval results and task history plus a canned licence-service reply. Each test opens a
 * fresh host with a product version and sends JSON steps. It then checks the host's running
 * transcript or rows queried back from the database. Output accumulates in text(), so a later
 * assertion also sees what earlier steps printed.
 */
package kd.ssc.task.formplugin.smartApproval;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Host;

public class AlgorithmModeListPluginTest {

    /**
     * The version is spliced into the LicenseService.getProductVersion reply. Models 1 and 2 share
     * the number unpass. Model 4 is an unrelated number. Results 11 and 12 join history rows 21
     * and 22 through their task ids, and result 13 has no history row.
     */
    private static Host open(String version) {
        return Host.start("{\"replies\":{\"LicenseService.getProductVersion\":\"" + version + "\"},"
                + "\"rows\":{\"task_algri_mode\":[{\"id\":1,\"number\":\"unpass\"},{\"id\":2,\"number\":\"unpass\"},"
                + "{\"id\":3,\"number\":\"withdrawal\"},{\"id\":4,\"number\":\"other\"}],"
                + "\"task_approval_result\":[{\"id\":11,\"taskid\":1001,\"realpass\":\"1\",\"predictpass\":\"1\",\"breakrule\":\"[\\\"5\\\"]\","
                + "\"newrealbreakrule\":[{\"fbasedataid\":5}]},"
                + "{\"id\":12,\"taskid\":1002,\"realpass\":\"0\",\"predictpass\":\"1\",\"realoperation\":\"2\",\"operation\":\"[\\\"2\\\"]\"},"
                + "{\"id\":13,\"taskid\":1003,\"realpass\":\"1\"}],"
                + "\"task_taskhistory\":[{\"id\":21,\"sourcetaskid\":1001,\"billnumber\":\"B1\",\"subject\":\"S1\"},"
                + "{\"id\":22,\"sourcetaskid\":1002,\"billnumber\":\"B2\",\"subject\":\"S2\"}]},"
                + "\"plugin\":\"kd.ssc.task.formplugin.smartApproval.AlgorithmModeListPlugin\",\"form\":\"task_algri_mode\"}");
    }

    @Test
    public void ap31_licenceCheckByVersion() {
        // Both versions are refused, but with different messages: 8.0 names the form and 7.5 names
        // the feature, so the licence check branches on the version.
        assertTrue(open("8.0").text().contains("open cancelled: No licence for task_algri_mode."));
        assertTrue(open("7.5").text().contains("open cancelled: No licence for feature PRO_SSC_IAA."));
    }

    @Test
    public void ap32_rowsGetLocalizedNameAndDescription() {
        String t = open("8.0").step("{\"packageData\":\"billlistap\",\"rows\":[{\"number\":\"breakrule\",\"name\":\"x\"},"
                + "{\"number\":\"operation\",\"name\":\"y\"}]}").text();
        assertTrue(t, t.contains("信用扣分项预测") && t.contains("操作类型预测") && t.contains("推荐每条审核任务默认的审批“操作类型”"));
    }

    @Test
    public void ap33_onlyNewestTrainingPerModel() {
        String t = open("8.0").step("{\"setFilter\":\"id,number\"}").text();
        // Of the two unpass models, only id 2 is expected, and the "other" model must not appear
        // at all.
        assertTrue(t, t.contains("[2, unpass]") && t.contains("[3, withdrawal]") && !t.contains("[1, unpass]") && !t.contains("other"));
    }

    @Test
    public void ap34_configAndDetailOpenTabs() {
        Host h = open("8.0").step("{\"listOperate\":\"config\"}").step("{\"listOperate\":\"detail\",\"focus\":{\"id\":3,\"number\":\"withdrawal\"}}");
        assertTrue(h.text(), h.text().contains("task_mapping_setting") && h.text().contains("task_algri_mode_detail {number=withdrawal}"));
        // Index 1 is the second form shown, the detail tab opened for the withdrawal model, and
        // its caption is checked.
        assertTrue("批退原因预测".equals(h.view.shown.get(1).getCaption()));
    }

    @Test
    public void ap35_syncFillsResultsFromHistory() {
        Host h = open("8.0").step("{\"listOperate\":\"syncdata\"}");
        assertTrue(h.text(), h.text().contains("2 rows have been synchronized."));
        String rows = String.join("\n", h.print(com.alibaba.fastjson.JSON.parseObject("{\"sql\":\"select fid, fbillnumber, fsubject, "
                + "frealpredictresult, fbreakrulepredictresult, foperationpredictresult, fwithdrawalpredictresult from t_tk_approval_result order by fid\"}")));
        // Row 12 has realpass 0 against predictpass 1 and expects real result 0 with operation and
        // withdrawal results 1. Row 13 has no history, so its bill number is left as a blank and
        // its subject as null.
        assertTrue(rows, rows.contains("[11, B1, S1, 1, 1, null, null]") && rows.contains("[12, B2, S2, 0, null, 1, 1]")
                && rows.contains("[13,  , null"));
        // Once every frealpass is blanked, nothing qualifies, and the sync reports that there is
        // nothing to synchronise instead of a row count.
        assertTrue(open("8.0").step("{\"sql\":\"update t_tk_approval_result set frealpass = ' '\"}").step("{\"listOperate\":\"syncdata\"}")
                .text().contains("There is no approval result need to be synchronized."));
    }
}

/*
 * Clicks the buttons of the task microservice test form inside Host and checks the logged request
 * and response text of each service call. Replies are canned per "Service.method" key, the user is
 * 7, and preset form values supply task ids, bill ids and service inputs.
 */
package kd.ssc.task.approveRebuild;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Host;

public class TaskMicroserviceTestTest {

    /**
     * Rows, replies and values are spliced in as raw JSON member text, so each caller must pass
     * well-formed members or an empty string.
     */
    private static Host open(String rows, String replies, String values) {
        return Host.start("{\"user\":7,\"rows\":{" + rows + "},\"replies\":{" + replies + "},"
                + "\"plugin\":\"kd.ssc.task.approveRebuild.TaskMicroserviceTest\",\"form\":\"task_microservicetest\","
                + "\"values\":{" + values + "}}");
    }

    @Test
    public void mg61_ap01_ap02_ap03_ap04_ap05_taskServicesCalledWithRequestShown() {
        Host h = open("", "\"ITaskService.taskApproveByComplete\":{\"success\":true},"
                + "\"ITaskService.taskQueryByBillId\":{\"data\":[{\"taskId\":11}]}",
                "\"taskidstr\":\"11,12\",\"billidstr\":\"900\",\"entitynumber\":\"ap_bill\",\"taskidstr3\":\"11\",\"taskidstr2\":\"13\"")
                .step("{\"click\":\"btncomplete\"}").step("{\"click\":\"btnquery\"}")
                .step("{\"click\":\"btndelete\"}").step("{\"click\":\"btnmodifypriority\"}")
                .step("{\"click\":\"btnterminate\"}");
        String out = h.text();
        // Complete splits taskidstr "11,12" into one entry per id, each carrying the current user
        // 7.
        assertTrue(out.contains("value request = {\"list\":[{\"currentPersonId\":7,\"taskId\":11},{\"currentPersonId\":7,\"taskId\":12}]}\n"
                + "  value response = {\"success\":true}"));
        assertTrue(out.contains("{\"list\":[{\"billId\":900,\"entityNumber\":\"ap_bill\"}]}\n  value response = {\"data\":[{\"taskId\":11}]}"));
        // Delete shows the empty-task-id tip instead of sending a request.
        assertTrue(out.contains("btndelete\"}\n  tip: 任务ID为空。"));
        // Terminate takes its ids from taskidstr2, here 13.
        assertTrue(out.contains("btnterminate\"}\n  value request = {\"list\":[{\"currentPersonId\":7,\"taskId\":13}]}"));
        // Modify priority sends taskidstr3 as a list; with no reply configured for it the response
        // logs as null.
        assertTrue(out.contains("value request = {\"taskIdList\":[11],\"currentPersonId\":7,\"adjustSource\":null}\n  value response = null"));
    }

    @Test
    public void ap01_ap04_ap05_pickedOperatorsAndLevelSent() {
        String out = open("\"bos_user\":[{\"id\":8},{\"id\":9}],\"task_tasklevel\":[{\"id\":3}]", "",
                "\"taskidstr\":\"11\",\"taskidstr2\":\"13\",\"taskidstr3\":\"11\"")
                .step("{\"set\":\"operatorid\",\"value\":8}").step("{\"set\":\"operatorid2\",\"value\":9}")
                .step("{\"set\":\"targetlevelid\",\"value\":3}").step("{\"click\":\"btncomplete\"}")
                .step("{\"click\":\"btnterminate\"}").step("{\"click\":\"btnmodifypriority\"}").text();
        // Picked users 8 and 9 become operatorId on complete and terminate, and picked level 3
        // becomes targetLevelId; the whole log is the failure message.
        assertTrue(out, out.contains("{\"currentPersonId\":7,\"operatorId\":8,\"taskId\":11}")
                && out.contains("{\"currentPersonId\":7,\"operatorId\":9,\"taskId\":13}") && out.contains("\"targetLevelId\":3"));
    }

    @Test
    public void mg62_ap06_ap07_aiDistributionAndImageService() {
        // The task row is stamped with the current time so it counts as one received task for user
        // 7.
        Host h = open("\"task_task\":[{\"id\":1,\"personid\":7,\"receivetime\":\"" + new java.sql.Timestamp(System.currentTimeMillis()) + "\"}]",
                "\"ImageService.queryImageState\":{\"state\":\"ok\"}",
                "\"skill_input\":\"[{userId:7,dailyAuditLimit:10,dailyInputRatio:0.45},{userId:8,dailyAuditLimit:4,dailyInputRatio:1}]\","
                + "\"imagemethod\":\"queryImageState\",\"inputxml\":\"<x/>\"")
                .step("{\"click\":\"btnaitaskdis\"}").step("{\"click\":\"btnimage\"}");
        // Quota is limit times ratio: user 7 has 10 × 0.45 = 4.5, shown as 5, minus 1 received
        // gives 4; user 8 has 4 × 1 = 4 with none received.
        assertTrue(h.text().contains("value response = [{\"userId\":\"7\",\"dailyQuota\":\"5\",\"received\":\"1\",\"disCount\":\"4\"},"
                + "{\"userId\":\"8\",\"dailyQuota\":\"4\",\"received\":\"0\",\"disCount\":\"4\"}]"));
        // imagemethod picks the ImageService method, inputxml is sent unchanged, and endsWith
        // proves the image call is the last logged step.
        assertTrue(h.text().endsWith("value request = <x/>\n  value response = {\"state\":\"ok\"}"));
    }
}

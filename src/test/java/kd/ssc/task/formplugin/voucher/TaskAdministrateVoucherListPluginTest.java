/*
 * Checks the voucher-status column of the task list. A canned DapQueryDataService reply maps bill
 * ids to voucher ids, and each row shows its vouchers' statuses joined by semicolons. The three
 * runs vary the first task's centre and which form designs are present, and only the first run
 * fills any status.
 */
package kd.ssc.task.formplugin.voucher;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Host;

public class TaskAdministrateVoucherListPluginTest {

    /**
     * The canned reply maps bill 900 to vouchers 11 and 12 and bill 901 to voucher 13. Bill 902
     * has no entry.
     */
    private static final String REPLY = "{\"reply\":\"DapQueryDataService.getVoucherInfofromBill\",\"as\":\"Map<Long,Set<Long>>\","
            + "\"value\":{\"900\":[11,12],\"901\":[13]}}";

    // tasks 1, 2, 3 of bills 900, 901, 902 (ap_bill) in FI center 501, task 4 in HR center 502
    private static Host open(String apps, int firstCenter) {
        // apps is a run of extra INSERT statements, each ending with a comma, placed ahead of the
        // ap_bill form row. firstCenter sets only task 1's centre.
        return Host.start("{\"sql\":[" + apps + "\"INSERT INTO T_META_FORMDESIGN (FID,FNUMBER) VALUES ('F1','ap_bill')\"],"
                + "\"rows\":{\"bos_org\":[{\"id\":501},{\"id\":502}],\"ssc_dutymanage\":[{\"id\":1,\"sscorg\":501,\"sscbusinesstype\":\"1\"},"
                + "{\"id\":2,\"sscorg\":502,\"sscbusinesstype\":\"3\"}],\"task_taskbill\":[{\"id\":71,\"bindbill\":\"F1\"}],"
                + "\"task_task\":[{\"id\":1,\"sscid\":" + firstCenter + ",\"billid\":\"900\",\"billtype\":71},{\"id\":2,\"sscid\":501,\"billid\":\"901\",\"billtype\":71},"
                + "{\"id\":3,\"sscid\":501,\"billid\":\"902\",\"billtype\":71}],"
                + "\"gl_voucher\":[{\"id\":11,\"billno\":\"V1\",\"billstatus\":\"C\"},{\"id\":12,\"billno\":\"V2\",\"billstatus\":\"A\"},"
                + "{\"id\":13,\"billno\":\"V3\",\"billstatus\":\"C\"}]},"
                + "\"plugin\":\"kd.ssc.task.formplugin.voucher.TaskAdministrateVoucherListPlugin\",\"form\":\"task_task\"}").step(REPLY);
    }

    private static final String APPS = "\"INSERT INTO T_META_FORMDESIGN (FID,FNUMBER) VALUES ('A1','ai_daptracker')\","
            + "\"INSERT INTO T_META_FORMDESIGN (FID,FNUMBER) VALUES ('G1','gl_voucher')\",";

    @Test
    public void mg51_voucherStatusPerRow() {
        String out = open(APPS, 501).step("{\"listData\":\"id,billid\"}").text();
        // Task 1 joins V1 (C) and V2 (A) as C;A, task 2 shows V3's C, and task 3's bill has no
        // vouchers, so it gets no status key.
        assertTrue(out, out.endsWith("row {id=1, billid=900, voucherstat=C;A}\n  row {id=2, billid=901, voucherstat=C}\n  row {id=3, billid=902}"));
        out = open(APPS, 502).step("{\"listData\":\"id,billid\"}").text();
        // With task 1 moved to centre 502, whose business type is 3, no row gets a status,
        // including tasks 2 and 3 that remain in 501.
        assertTrue(out, out.endsWith("row {id=1, billid=900}\n  row {id=2, billid=901}\n  row {id=3, billid=902}"));
        out = open("", 501).step("{\"listData\":\"id,billid\"}").text();
        // Without the ai_daptracker and gl_voucher form rows, no status is filled even in centre
        // 501.
        assertTrue(out, out.endsWith("row {id=1, billid=900}\n  row {id=2, billid=901}\n  row {id=3, billid=902}"));
    }
}

// Stand-in of the host platform's API (kd.bos.*), not the host: a boolean parameter of the intelligent-decision app ("idi"), read from
// t_bas_appparam of that app (any organisation); unset is false.
package kd.bos.ext.ssc.helper;

public class TaskApproveIDIHelper {
    public static boolean getIDIBooleanParam(String key) {
        stub.Store.Table t = stub.Store.select("SELECT FVALUE FROM t_bas_appparam WHERE FAPPID = 'idi' AND FKEY = ?", key);
        return !t.rows.isEmpty() && ("true".equals(String.valueOf(t.rows.get(0)[0])) || "1".equals(String.valueOf(t.rows.get(0)[0])));
    }

    /**
     * The intelligent-decision app's manual-confirm check before an approval: its answer is the scenario's reply
     * "TaskApproveIDIHelper.checkIDIManualConfirm" (a failure map); none given: nothing to confirm (null).
     */
    public static java.util.Map<String, Object> checkIDIManualConfirm(Long taskId, String operationType) {
        return stub.Host.reply("TaskApproveIDIHelper.checkIDIManualConfirm", new Object[] {taskId, operationType});
    }

    /** The app's bill-control check on a pass: reply "TaskApproveIDIHelper.checkIDIBillControlV2"; none given: passes (null). */
    public static java.util.Map<String, Object> checkIDIBillControlV2(Long billTypeId, Long taskTypeId, Long taskId) {
        return stub.Host.reply("TaskApproveIDIHelper.checkIDIBillControlV2", new Object[] {billTypeId, taskTypeId, taskId});
    }
}

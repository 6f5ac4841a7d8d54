/*
 * Runs the voucher checks an approval page needs before submitting or returning a bill, and
 * answers lookups for a task's bill number and a center's type. Both verify methods follow one
 * pattern: when a check finds something, they show an OK/Cancel confirmation tagged with
 * callBackId and return false. The caller must then stop the current action and continue it from
 * its confirm callback; true means nothing needs confirming.
 */
package kd.ssc.task.formplugin.util;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.approveRebuild.helper.TaskApproveValidateHelper;

/**
 * 审核页的凭证校验
 */
public class VoucherUtil {

    /**
     * 任务单据的单据编号（先找在途任务，再找历史任务）
     */
    public static String getTaskBillNo(String billId) {
        QFilter[] filters = new QFilter[] {new QFilter("billid", "=", billId)};
        // The same billid filter is reused on the history table, so a bill whose task has finished
        // is still found; the result is null when neither table has the bill.
        DynamicObject task = QueryServiceHelper.queryOne("task_task", "billno", filters);
        if (task == null) {
            task = QueryServiceHelper.queryOne("task_taskhistory", "billno", filters);
        }
        return task == null ? null : task.getString("billno");
    }

    /**
     * 提交前的凭证校验：有提示时弹出确认（callBackId），返回 false 等确认后再提交
     */
    public static boolean voucherVerifyBySubmit(Long billTypeId, Long taskTypeId, String billNumber, long billId,
            IFormView view, String callBackId) {
        String voucherMsg = TaskApproveValidateHelper.voucherWeakVerifyBySubmit(billTypeId, taskTypeId, billNumber, billId);
        if (StringUtils.isEmpty(voucherMsg)) {
            return true;
        }
        view.showConfirm(voucherMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(callBackId));
        return false;
    }

    /**
     * 退回前的凭证校验：单据已生成凭证时弹出确认（callBackId），返回 false
     */
    @SuppressWarnings("unchecked")
    public static boolean voucherVerifyByReturn(String billNumber, long billId, IFormView view, String callBackId,
            String billNo) {
        // The service result is read as a map from bill id to voucher ids; a null or empty map
        // means the bill has no voucher.
        Map<Long, Set<Long>> billVoucherIds = (Map<Long, Set<Long>>) DispatchServiceHelper.invokeBizService("fi", "ai",
                "DapQueryDataService", "getVoucherInfofromBill",
                new Object[] {billNumber, Collections.singleton(billId)});
        if (billVoucherIds == null || billVoucherIds.isEmpty()) {
            return true;
        }
        boolean hasVoucher = false;
        for (Object vouchers : billVoucherIds.values()) {
            // Any non-empty collection among the values counts as a voucher; values of other types
            // are ignored.
            if (vouchers instanceof java.util.Collection && !((java.util.Collection<?>) vouchers).isEmpty()) {
                hasVoucher = true;
            }
        }
        if (!hasVoucher) {
            return true;
        }
        // A null billNo shows as an empty string in the message.
        view.showConfirm(String.format(ResManager.loadKDString("单据%s已生成凭证，确定退回吗？", "VoucherUtil_1",
                "ssc-task-formplugin", new Object[0]), billNo == null ? "" : billNo),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(callBackId));
        return false;
    }

    /**
     * 共享中心不是财务共享类型时为true（无共享中心时也为true）；没有职责配置的中心按财务共享处理
     */
    public static boolean notFISscType(String sscId) {
        // A blank id or "0" means there is no center, and that counts as not FI; an id that is not
        // numeric makes Long.parseLong throw.
        if (StringUtils.isBlank(sscId) || "0".equals(sscId)) {
            return true;
        }
        String sscType = kd.ssc.eventSend.util.DutyManageDataHelper.getSSCType(Long.parseLong(sscId));
        // A null type, as for a center with no duty configuration, gives false, the same result as
        // an FI center.
        return sscType != null && !kd.ssc.enums.SSCTypeEnum.FI.getValue().equals(sscType);
    }
}

/*
 * Before an approval submit, checks whether the bill already has vouchers by calling a business
 * service in the fi/ai application and scanning the id collections it returns. It returns a
 * confirmation message when no voucher exists and null otherwise.
 */
package kd.ssc.task.approveRebuild.helper;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 任务审批提交前的校验
 */
public class TaskApproveValidateHelper {

    private static final Log log = LogFactory.getLog(TaskApproveValidateHelper.class);

    /**
     * 提交时的凭证弱校验：单据尚未生成凭证时返回提示（由用户确认是否继续），已生成时返回 null
     */
    @SuppressWarnings("unchecked")
    public static String voucherWeakVerifyBySubmit(Long billTypeId, Long taskTypeId, String billNumber, long billId) {
        // The service receives the bill number and a one-element set holding the bill id; its
        // result is read as a map whose values are voucher id collections.
        Map<Object, Object> billVoucherIds = (Map<Object, Object>) DispatchServiceHelper.invokeBizService("fi", "ai",
                "DapQueryDataService", "getVoucherInfofromBill", new Object[] {billNumber, Collections.singleton(billId)});
        boolean hasVoucher = false;
        if (billVoucherIds != null) {
            for (Object voucherIds : billVoucherIds.values()) {
                // Any non-empty collection value counts as a voucher. A null map, no entries, or
                // only empty or non-collection values leave hasVoucher false and produce the
                // message.
                hasVoucher = hasVoucher || (voucherIds instanceof Collection && !((Collection<?>) voucherIds).isEmpty());
            }
        }
        log.info("voucherWeakVerifyBySubmit billTypeId = {}, taskTypeId = {}, billId = {}, vouchers = {}", billTypeId,
                taskTypeId, billId, billVoucherIds);
        if (!hasVoucher) {
            return ResManager.loadKDString("单据尚未生成凭证，是否继续提交？", "TaskApproveValidateHelper_0", "ssc-task-formplugin");
        }
        return null;
    }
}

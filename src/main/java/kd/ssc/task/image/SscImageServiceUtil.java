/*
 * Decides whether image buttons are shown, based on the imagedisplay flag of task bill types
 * (task_taskbill), and forwards image-account state updates to the imc/sim ImageAccountService.
 */
package kd.ssc.task.image;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 影像显示控制
 */
public final class SscImageServiceUtil {

    private SscImageServiceUtil() {
    }

    /**
     * 影像按钮是否显示：给定单据类型中有启用影像显示的即显示；未给单据类型时看共享中心的单据类型
     */
    public static boolean imageDisplayCtrl(Long sscId, List<Long> billTypeIds) {
        List<QFilter> filters = new ArrayList<>(2);
        // Explicit bill type ids take priority over sscId; with neither, no filter is added and
        // every task bill type is checked.
        if (billTypeIds != null && !billTypeIds.isEmpty()) {
            filters.add(new QFilter("id", "in", billTypeIds));
        } else if (sscId != null) {
            filters.add(new QFilter("ssccenter", "=", sscId));
        }
        for (DynamicObject billType : QueryServiceHelper.query("task_taskbill", "id,imagedisplay", filters.toArray(new QFilter[0]))) {
            // Any value other than "0", including a missing one, counts as shown, and the first
            // such row ends the search; no rows at all give false.
            if (!"0".equals(billType.getString("imagedisplay"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 单据类型是否显示影像
     */
    public static boolean imageDisplayCtrlById(Long billTypeId) {
        // Wrapping the id in a one-element list sends it down the id-filter path, so no center is
        // consulted.
        List<Long> billTypeIds = new ArrayList<>(1);
        billTypeIds.add(billTypeId);
        return imageDisplayCtrl(null, billTypeIds);
    }

    /**
     * 更新影像台账中影像的状态
     */
    public static void updateAccountByImageNumber(String imageNumber, String state) {
        kd.bos.servicehelper.DispatchServiceHelper.invokeBizService("imc", "sim", "ImageAccountService",
                "updateStateByImageNumber", imageNumber, state);
    }

    /**
     * 影像的扫描记录转为重扫
     */
    public static void updateImageScanIntoRescan(String imageNumber) {
        kd.bos.servicehelper.DispatchServiceHelper.invokeBizService("imc", "sim", "ImageAccountService",
                "updateScanIntoRescan", imageNumber);
    }
}

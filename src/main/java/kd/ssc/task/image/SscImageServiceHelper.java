/*
 * Connects task pages to the imc/sim image service through DispatchServiceHelper.invokeBizService.
 * It fetches and opens an image URL, and sends rescan and cancel-rescan notices. autoOpenImage
 * looks up a bill's image number first, then follows viewphoto's path in read-only mode.
 */
package kd.ssc.task.image;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 影像服务：单据影像由影像系统提供，按影像编号取查看地址
 */
public final class SscImageServiceHelper {

    private SscImageServiceHelper() {
    }

    /**
     * 查看影像
     *
     * @param isEdit "1" 可编辑，"0" 只读
     */
    public static void viewphoto(String imageNumber, String billId, String billType, IFormView view, String isEdit) {
        // Without an image number the user gets a tip, and the service is not called.
        if (StringUtils.isEmpty(imageNumber)) {
            view.showTipNotification(ResManager.loadKDString("该单据没有影像。", "SscImageServiceHelper_0", "ssc-task-common"));
            return;
        }
        String url = DispatchServiceHelper.invokeBizService("imc", "sim", "ImageService", "getImageUrl",
                imageNumber, billId, billType, isEdit);
        // An empty answer also ends with a tip instead of opening a page.
        if (StringUtils.isEmpty(url)) {
            view.showTipNotification(ResManager.loadKDString("影像系统未返回影像地址。", "SscImageServiceHelper_1", "ssc-task-common"));
            return;
        }
        view.openUrl(url);
    }

    /**
     * 通知影像系统退回重扫
     */
    public static void rescan(String imageNumber, String billId, String reason) {
        // This call and the one in cancelrescan ignore the service's return value.
        DispatchServiceHelper.invokeBizService("imc", "sim", "ImageService", "rescan", imageNumber, billId, reason);
    }

    /**
     * 通知影像系统取消重扫
     *
     * @param operation 取消重扫的操作（状态变更操作码）
     */
    public static void cancelrescan(String imageNumber, String billId, String operation) {
        DispatchServiceHelper.invokeBizService("imc", "sim", "ImageService", "cancelRescan", imageNumber, billId, operation);
    }

    /**
     * 自动打开单据的影像（只读）
     */
    public static void autoOpenImage(String billId, IFormView view, String billType) {
        String imageNumber = DispatchServiceHelper.invokeBizService("imc", "sim", "ImageService", "getImageNumber", billId, billType);
        // When the bill has no image number, this ends in the no-image tip.
        viewphoto(imageNumber, billId, billType, view, "0");
    }
}

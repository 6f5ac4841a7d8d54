/*
 * Checks a licence before a form opens and cancels the open event when it is missing. Both public
 * checks hand the licence result to cancelWithoutLicense, which sets the cancel flag and the
 * service's message on the event and returns whether the licence exists.
 */
package kd.ssc.task.util;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.servicehelper.license.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 共享产品的许可校验：无许可时取消打开页面
 */
public class SscLicenseUtil {

    /**
     * 按页面所属的许可分组校验（5.0及以上版本的分组许可）
     *
     * @return 是否有许可
     */
    public static boolean checkGroupLicense5_0(PreOpenFormEventArgs e, String formId) {
        return cancelWithoutLicense(e, LicenseServiceHelper.checkGroupLicense(formId));
    }

    /**
     * 按产品特性校验许可
     *
     * @return 是否有许可
     */
    public static boolean checkFeatureLicense(String feature, PreOpenFormEventArgs e) {
        return cancelWithoutLicense(e, LicenseServiceHelper.checkFeatureLicense(feature));
    }

    private static boolean cancelWithoutLicense(PreOpenFormEventArgs e, LicenseCheckResult result) {
        if (!result.getHasLicense()) {
            e.setCancel(true);
            e.setCancelMessage(result.getMsg());
        }
        return result.getHasLicense();
    }
}

// Stand-in of the host platform's API (kd.bos.*), not the host: licences. The product version is the
// scenario's reply "LicenseService.getProductVersion"; every licence check refuses.
package kd.bos.servicehelper.license;

public class LicenseServiceHelper {
    public static String getProductVersion() {
        return stub.Host.reply("LicenseService.getProductVersion", new Object[0]);
    }

    /**
     * The platform instead answers from the licences actually held.
     */
    public static LicenseCheckResult checkGroupLicense(String groupNumber) {
        return new LicenseCheckResult(false, "No licence for " + groupNumber + ".");
    }

    public static LicenseCheckResult checkFeatureLicense(String feature) {
        return new LicenseCheckResult(false, "No licence for feature " + feature + ".");
    }
}

// Stand-in of the host platform's API (kd.bos.*), not the host: another app's service answers with the
// reply the scenario gives for "Service.method" (null when none is given, as when that app is absent).
package kd.bos.servicehelper;

public class DispatchServiceHelper {
    /**
     * Ignores cloudId and appId; the platform routes calls by them.
     */
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        return stub.Host.reply(serviceName + "." + methodName, args);
    }

    /** A platform service of an app: the reply the scenario gives for "Service.method". */
    public static <T> T invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        return stub.Host.reply(serviceName + "." + methodName, args);
    }
}

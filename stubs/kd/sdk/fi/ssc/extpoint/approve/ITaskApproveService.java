// Stand-in of the host platform's API (kd.sdk.*), not the host: the extension point around a task approval.
package kd.sdk.fi.ssc.extpoint.approve;

import java.util.Map;

public interface ITaskApproveService {
    default void beforeApproveOperation(Long taskId, String key, Map<String, String> params) {
    }

    default void afterApproveOperation(Long hisTaskId, String key, Map<String, String> params) {
    }
}

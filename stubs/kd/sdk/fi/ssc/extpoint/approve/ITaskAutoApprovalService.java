// Stand-in of the host platform's API (kd.sdk.*), not the host: the extension point of the automatic approval.
package kd.sdk.fi.ssc.extpoint.approve;

import java.util.Map;
import java.util.Set;

public interface ITaskAutoApprovalService {
    default Map<Long, Map<String, Object>> beforeApproveValidate(Set<Long> taskIds) {
        return null;
    }

    default Map<Long, Map<String, Object>> afterApproveValidate(Map<Long, Map<String, Object>> taskIdValidateMap) {
        return null;
    }
}

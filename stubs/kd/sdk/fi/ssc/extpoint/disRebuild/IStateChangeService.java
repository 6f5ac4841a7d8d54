// Stand-in of the host platform's API (kd.sdk.*), not the host: extension point recording a
// distributed task's state change.
package kd.sdk.fi.ssc.extpoint.disRebuild;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;

public interface IStateChangeService {
    void stateChange(DisTypeEnum disType, DynamicObject disTask, boolean isSuccess, Map<String, Object> disTaskOldValue);
}

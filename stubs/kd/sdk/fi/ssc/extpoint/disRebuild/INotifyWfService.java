// Stand-in of the host platform's API (kd.sdk.*), not the host: extension point telling the workflow
// about a distributed task.
package kd.sdk.fi.ssc.extpoint.disRebuild;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;

public interface INotifyWfService {
    void notifyWf(DisTypeEnum disType, DynamicObject disTask, boolean isSuccess);
}

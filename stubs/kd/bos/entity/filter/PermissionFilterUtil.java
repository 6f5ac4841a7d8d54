// Stand-in of the host platform's API (kd.bos.*), not the host: the filter of the orgs on which the
// current user may use an entity (PermissionServiceHelper.getAllPermOrgs).
package kd.bos.entity.filter;

import kd.bos.context.RequestContext;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermissionFilterUtil {
    public static QFilter getMainOrgFilter(BasedataProp mainOrgProp, String entity, String appId) {
        HasPermOrgResult r = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "15", appId, entity, "47150e89000000ac");
        return r.hasAllOrgPerm() ? new QFilter("id", ">", 0L) : new QFilter("id", "in", r.getHasPermOrgs());
    }
}

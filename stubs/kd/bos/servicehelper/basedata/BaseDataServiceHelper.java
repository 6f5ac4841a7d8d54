// Stand-in of the host platform's API (kd.bos.*), not the host: base-data control: an organisation sees the base data it created (createorg).
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /**
     * Ignores the entity; the platform's filter follows the entity's control strategy.
     */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }
}

// Stand-in of the host platform's API (kd.bos.*), not the host: base-data control service.
package kd.bos.service;

import kd.bos.orm.query.QFilter;

public interface IBaseDataService {
    QFilter getBaseDataFilter(String entity, Long orgId);
}

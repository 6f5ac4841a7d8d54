// Stand-in of the host platform's API (kd.bos.*), not the host: the host's services by interface; base-data control answers
// as BaseDataServiceHelper does.
package kd.bos.service;

import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class ServiceFactory {
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == IBaseDataService.class) {
            return (T) (IBaseDataService) BaseDataServiceHelper::getBaseDataFilter;
        }
        // Any interface other than IBaseDataService throws here, unlike the platform's factory,
        // which serves many services.
        throw new IllegalArgumentException("no stand-in service " + type.getName());
    }
}

/*
 * Gives one batch of distribution the three after-distribution services: workflow notification,
 * state change and post-processing. Each service is created when a ProxyPOJO is built, by reading
 * the implementation class name configured for that interface. If none is configured, a default
 * class in the impl.after package is used. Any failure while loading or creating a class stops
 * construction with a reflection error.
 */
package kd.ssc.task.disRebuild.pojo;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.sdk.fi.ssc.extpoint.disRebuild.IAfterDisService;
import kd.sdk.fi.ssc.extpoint.disRebuild.INotifyWfService;
import kd.sdk.fi.ssc.extpoint.disRebuild.IStateChangeService;
import kd.ssc.exception.TaskErrorCodeEnum;
import kd.ssc.exception.TaskKDExcetptionUtil;
import kd.ssc.task.disRebuild.util.DisRequestCtxConstructUtil;

/**
 * 分配后处理服务的代理：通知工作流、状态变更、分配后处理；用配置的实现类，没有配置时用默认实现。一批任务共用一个
 */
public class ProxyPOJO {
    private static final Log log = LogFactory.getLog(ProxyPOJO.class);
    /**
     * Prefix for the default class; for example "INotifyWfService" becomes this prefix followed by
     * "INotifyWfServiceImpl".
     */
    private static final String IMPL_PACKAGE = "kd.ssc.task.disRebuild.service.impl.after.";

    /**
     * Field initializers run in every constructor call, so each new ProxyPOJO queries the
     * configuration three times and reflects three classes.
     */
    private final INotifyWfService notifyWfService = create("INotifyWfService", INotifyWfService.class);
    private final IStateChangeService stateChangeService = create("IStateChangeService", IStateChangeService.class);
    private final IAfterDisService afterDisService = create("IAfterDisService", IAfterDisService.class);

    public INotifyWfService getNotifyWfService() {
        return notifyWfService;
    }

    public IStateChangeService getStateChangeService() {
        return stateChangeService;
    }

    public IAfterDisService getAfterDisService() {
        return afterDisService;
    }

    /** The first configured implementation of the service, else the default one (the service name + "Impl"). */
    private static <T> T create(String serviceName, Class<T> type) {
        DynamicObjectCollection configured = DisRequestCtxConstructUtil.getImplementClass(serviceName);
        // Only the first enabled row is used, and rows come back ordered by number, so the
        // lowest-numbered configuration wins over the others.
        String className = CollectionUtils.isEmpty(configured) ? IMPL_PACKAGE + serviceName + "Impl"
                : configured.get(0).getString("implementname");
        try {
            // The class needs a public no-argument constructor and must implement the requested
            // type; otherwise the exception, including a ClassCastException from cast, reaches the
            // catch.
            return type.cast(Class.forName(className).newInstance());
        } catch (Exception e) {
            log.error("ProxyPOJO: 反射" + serviceName + "实现类异常", e);
            // Every failure is rethrown as a KDException with the reflection error code, naming
            // the service in the message.
            throw TaskKDExcetptionUtil.createKDException(e, TaskErrorCodeEnum.C_REFLECT_EXCEPTION.getCode(),
                    String.format(ResManager.loadKDString("反射%s实现类异常。", "ProxyPOJO_0", "ssc-task-formplugin"), serviceName));
        }
    }
}

/*
 * Loads one parameter of the task application from the parameter cache, always at the root
 * organization, so every caller gets the same value whatever its own organization.
 */
package kd.ssc.config;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 共享任务应用参数
 */
public class TaskParamHelper {

    /**
     * 任务应用
     */
    public static final String TASK_APP_ID = "task";

    /**
     * 应用参数设在根组织上
     */
    public static final long ROOT_ORG_ID = 100000L;

    /**
     * 按参数标识取任务应用参数，未设置时为null
     */
    @SuppressWarnings("unchecked")
    public static <T> T getTaskParamByName(String name) {
        // The cast is unchecked, so a value of a type other than the caller expects fails with
        // ClassCastException where the result is assigned, not here.
        AppParam param = new AppParam();
        param.setAppId(TASK_APP_ID);
        param.setOrgId(ROOT_ORG_ID);
        return (T) SystemParamServiceHelper.loadAppParameterFromCache(param, name);
    }
}

package kd.ssc.task.util;

import kd.ssc.config.TaskParamHelper;

/**
 * 共享平台的通用取数
 */
public class SSCBosUtil {

    /**
     * 共享设置（任务应用参数）的值；"true"/"false"按布尔值返回
     *
     * @param key      参数标识
     * @param useCache 为true时取缓存中的参数（此处统一由参数服务读取）
     */
    public static Object getSscSettingInfo(String key, boolean useCache) {
        Object value = TaskParamHelper.getTaskParamByName(key);
        if ("true".equals(value) || "false".equals(value)) {
            return Boolean.valueOf((String) value);
        }
        return value;
    }

    /**
     * 共享的控制参数（文本），未设置时为null
     */
    public static String getCtrlParam(String key) {
        Object value = TaskParamHelper.getTaskParamByName(key);
        return value == null ? null : value.toString();
    }
}

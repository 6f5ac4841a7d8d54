/*
 * Reads the default star rating and the threshold star for a dissatisfaction reason from task
 * application parameters at the root organization, falling back to 5 and 3 when they are unset.
 */
package kd.ssc.satisfactionevaluation.util;

import kd.ssc.config.TaskParamHelper;

/**
 * 满意度评价参数（任务应用参数 autostar、reasonstar）
 */
public class EvaluateParamUtil {

    /** 未设置时的默认评价星级 */
    private static final int DEFAULT_AUTO_STAR = 5;

    /** 未设置时需填不满意原因的星级 */
    private static final int DEFAULT_REASON_STAR = 3;

    /**
     * 未评价时的默认星级
     */
    public static int getAutoStar() {
        return toInt(TaskParamHelper.getTaskParamByName("autostar"), DEFAULT_AUTO_STAR);
    }

    /**
     * 评分不高于此星级时需填写不满意原因
     */
    public static int getReasonStar() {
        return toInt(TaskParamHelper.getTaskParamByName("reasonstar"), DEFAULT_REASON_STAR);
    }

    private static int toInt(Object value, int def) {
        if (value == null || value.toString().trim().isEmpty()) {
            return def;
        }
        // Null or blank gives the default. " 4 " is trimmed and parsed to 4, while non-numeric
        // text throws NumberFormatException.
        return Integer.parseInt(value.toString().trim());
    }
}

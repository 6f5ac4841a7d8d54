/*
 * Reads a single parameter value from task_paramcontrol by name.
 */
package kd.ssc.task.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 共享参数控制（task_paramcontrol：paramname -> paramvalue）
 */
public class TaskParamControlUtil {

    /**
     * 参数值；未配置时为 null
     */
    public static String querySscParam(String paramName) {
        // queryOne returns one matching row, or null when none exists; the value is read as a
        // string.
        DynamicObject param = QueryServiceHelper.queryOne("task_paramcontrol", "paramvalue",
                new QFilter[] {new QFilter("paramname", "=", paramName)});
        return param == null ? null : param.getString("paramvalue");
    }
}

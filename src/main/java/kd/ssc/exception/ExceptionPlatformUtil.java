/*
 * Records a background failure twice: first in the log with the class, method and key text, then
 * as a saved ssc_exceptioninfo row.
 */
package kd.ssc.exception;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 异常平台：记录后台处理中出现的异常（类、方法、关键信息、异常内容）
 */
public class ExceptionPlatformUtil {

    private static final Log log = LogFactory.getLog(ExceptionPlatformUtil.class);

    private static final int MESSAGE_LENGTH = 2000;

    public static void saveErrorInfo(String className, String methodName, String keyInfo, Throwable e) {
        log.error(className + "." + methodName + " " + keyInfo, e);
        DynamicObject info = BusinessDataServiceHelper.newDynamicObject("ssc_exceptioninfo");
        info.set("classname", className);
        info.set("methodname", methodName);
        info.set("keyinfo", keyInfo);
        // An exception with no message falls back to toString. The text is cut to its first 2000
        // characters, so a 2500-character message keeps 2000. A failing save propagates to the
        // caller after the log line is already written.
        String message = e.getMessage() == null ? e.toString() : e.getMessage();
        info.set("message", message.length() > MESSAGE_LENGTH ? message.substring(0, MESSAGE_LENGTH) : message);
        info.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{info});
    }
}

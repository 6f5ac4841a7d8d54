/*
 * Saves one ssc_monitorexception row per failure. The row holds the scenario, task, center, bill
 * type and task type ids, the bill id and number, the retry setting and the business attribute,
 * plus an error code and message taken from the exception. Unlike ExceptionPlatformUtil, it writes
 * nothing to the log.
 */
package kd.ssc.monitor.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 业务异常监控：按异常场景保存一条监控记录（任务、单据、异常信息、重试方式）
 */
public class ExceptionSaveUtil {
    private static final int MESSAGE_LENGTH = 2000;

    public static void saveMonitorException(Long scenarioId, Long taskId, long sscId, long billTypeId, long taskTypeId,
            String billId, String billNumber, Throwable e, String monitorRetry, String bizAttribute) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("ssc_monitorexception");
        record.set("scenario", scenarioId);
        record.set("taskid", taskId);
        record.set("sscid", sscId);
        record.set("billtype", billTypeId);
        record.set("tasktype", taskTypeId);
        record.set("billid", billId);
        record.set("billnumber", billNumber);
        // A KDException stores its own error code; any other exception stores its class name, for
        // example java.lang.NullPointerException.
        record.set("errorcode", e instanceof KDException ? ((KDException) e).getErrorCode().getCode() : e.getClass().getName());
        String message = e.getMessage() == null ? e.toString() : e.getMessage();
        // Messages are cut to 2000 characters, and a null message falls back to toString.
        record.set("message", message.length() > MESSAGE_LENGTH ? message.substring(0, MESSAGE_LENGTH) : message);
        record.set("monitorretry", monitorRetry);
        record.set("bizattribute", bizAttribute);
        record.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {record});
    }
}

/*
 * Builds a KDException without throwing it; the exception wraps the cause with an ErrorCode made
 * from the given code and message, and the caller must throw it.
 */
package kd.ssc.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * 构建共享任务的业务异常
 */
public class TaskKDExcetptionUtil {

    /** A KDException with the code and the message (formatted with args), caused by e. */
    public static KDException createKDException(Throwable e, String code, String message, Object... args) {
        return new KDException(e, new ErrorCode(code, message), args);
    }
}

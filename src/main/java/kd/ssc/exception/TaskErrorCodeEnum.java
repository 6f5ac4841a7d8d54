/*
 * Holds the task error codes as strings; getCode returns, for example, "ssc.task.reflect" for
 * reflection failures.
 */
package kd.ssc.exception;

/**
 * 共享任务的异常编码
 */
public enum TaskErrorCodeEnum {
    /** 反射实现类异常 */
    C_REFLECT_EXCEPTION("ssc.task.reflect");

    private final String code;

    TaskErrorCodeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

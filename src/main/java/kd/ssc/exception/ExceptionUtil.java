/*
 * Renders the printed stack trace of a throwable, including its cause chain, into a string through
 * a StringWriter.
 */
package kd.ssc.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常工具
 */
public class ExceptionUtil {

    /**
     * 异常的堆栈文本
     */
    public static String getStackTrace(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}

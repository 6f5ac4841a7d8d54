/*
 * Formats and parses dates by handing the date and pattern straight to kd.ssc.task.util.DateUtil,
 * and lets its ParseException through unchanged.
 */
package kd.ssc.task.formplugin.util;

import java.text.ParseException;
import java.util.Date;

/**
 * 日期格式化与解析
 */
public class DateUtil {

    public static String format(Date date, String pattern) {
        return kd.ssc.task.util.DateUtil.format(date, pattern);
    }

    public static Date parse(String date, String pattern) throws ParseException {
        return kd.ssc.task.util.DateUtil.parse(date, pattern);
    }
}

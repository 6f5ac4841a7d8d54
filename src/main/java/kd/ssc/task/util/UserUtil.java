/*
 * Returns the id of the user of the current request context.
 */
package kd.ssc.task.util;

import kd.bos.context.RequestContext;

/**
 * 当前用户工具
 */
public class UserUtil {

    /**
     * 当前登录用户ID
     */
    public static Long getUserID() {
        return RequestContext.get().getCurrUserId();
    }
}

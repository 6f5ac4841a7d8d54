/*
 * Tells whether an entity has a code rule by asking the code rule service for one against a new,
 * empty object of that entity; any non-null rule counts.
 */
package kd.ssc.task.formplugin.util;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * 绩效工具
 */
public class AchieveUtil {

    private AchieveUtil() {
    }

    /**
     * 实体是否配置了编码规则
     */
    public static boolean codeRule(String entityName) {
        return CodeRuleServiceHelper.getCodeRule(entityName, BusinessDataServiceHelper.newDynamicObject(entityName), null) != null;
    }
}

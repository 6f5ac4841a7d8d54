/*
 * Maps filter field names to the services that handle them and gives out the field sets used by
 * the quality admin list. The map is filled once in the static block, and a single service
 * instance is shared by the id and name key of each field.
 */
package kd.ssc.task.factory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.ssc.task.service.filter.TaskCommonFilterService;
import kd.ssc.task.service.filter.impl.TaskSscIdFilterServiceImpl;
import kd.ssc.task.service.filter.impl.UserGroupFilterServiceImpl;

/**
 * 按过滤字段取公共过滤字段的处理服务
 */
public final class TaskCommonFilterFactory {

    /**
     * Written only during class initialization and then only read, so lookups need no locking.
     */
    private static final Map<String, TaskCommonFilterService> SERVICES = new HashMap<>(8);

    /** 质检管理列表上由服务处理的公共过滤字段 */
    private static final Set<String> QUALITY_LIST_FIELDS = new HashSet<>(Arrays.asList("sscid.id", "sscid.name", "usergroup.id", "usergroup.name"));

    /** 质检管理列表上按任务池互相替换的时间过滤字段 */
    private static final Set<String> QUA_ADMIN_TIME_FIELDS = new HashSet<>(Arrays.asList("taskcreatetime", "receivetime", "completetime"));

    static {
        // The same instance serves both the id and the name field of the centre, as the group
        // service does below.
        TaskCommonFilterService ssc = new TaskSscIdFilterServiceImpl();
        TaskCommonFilterService group = new UserGroupFilterServiceImpl();
        SERVICES.put("sscid.id", ssc);
        SERVICES.put("sscid.name", ssc);
        SERVICES.put("usergroup.id", group);
        SERVICES.put("usergroup.name", group);
    }

    private TaskCommonFilterFactory() {
    }

    public static Set<String> getQualityListFieldSet() {
        // Returns the static set itself, so a change made by a caller would affect every later
        // caller.
        return QUALITY_LIST_FIELDS;
    }

    public static Set<String> getQuaAdminTimeFieldSet() {
        return QUA_ADMIN_TIME_FIELDS;
    }

    public static TaskCommonFilterService getFilterService(String fieldName) {
        // Returns null for a field with no service, and callers must treat that as "not a common
        // filter".
        return SERVICES.get(fieldName);
    }
}

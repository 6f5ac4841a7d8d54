/*
 * Validates task-workbench filter schemes: among entries whose FieldName list contains
 * "sscid.name", any entry whose Compare list lacks "110" makes the method throw a KDBizException.
 * A null scheme list, or one without such entries, passes silently.
 */
package kd.ssc.task.service.filter;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 任务工作台过滤
 *
 */
public class TaskListFilterHelper {

    public static void extracted(List<Map<String, List<Object>>> schemelist) {
        if (schemelist != null) {
            // Entries with no FieldName key are skipped rather than failing.
            List<Map<String, List<Object>>> collect = schemelist.stream().filter(p -> p.get("FieldName") != null && p.get("FieldName").contains("sscid.name")).collect(Collectors.toList());
            if (!collect.isEmpty()) {
                // "110" 为“等于”比较符
                if (collect.stream().anyMatch(p -> !p.get("Compare").contains("110"))) {
                    String msg = ResManager.loadKDString("共享中心目前只支持“等于”比较符进行过滤。", "TaskFilterHelper_1", "ssc-task-formplugin");
                    throw new KDBizException(msg);
                }
            }
        }
    }
}

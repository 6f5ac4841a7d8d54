/*
 * Rejects import rows whose value for a field repeats a value seen earlier in the same import. The
 * values already seen are kept as a JSON set in the page cache, one set per field.
 */
package kd.ssc.task.formplugin.imports;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

/**
 * 引入数据的公共校验
 */
public class TaskImportHelper {

    /**
     * 字段值在引入文件中唯一：已出现过的值（记在页面缓存）再出现时取消该行
     */
    @SuppressWarnings("unchecked")
    public static void checkUniqueForFieldInFile(AbstractFormPlugin plugin, String field, String value,
            BeforeImportDataEventArgs e) {
        // Empty values are never tracked, so blank cells may repeat.
        if (StringUtils.isEmpty(value)) {
            return;
        }
        IPageCache pageCache = plugin.getView().getPageCache();
        // There is one cache entry per field, so different fields are checked independently; each
        // set lives as long as the page cache.
        String cacheKey = "importUnique_" + field;
        String cached = pageCache.get(cacheKey);
        Set<String> values = StringUtils.isEmpty(cached) ? new HashSet<>()
                : new HashSet<>(SerializationUtils.fromJsonString(cached, Set.class));
        // Example: the values A, B, A leave A and B stored and cancel the third row; a duplicate
        // is not written back.
        if (!values.add(value)) {
            e.setCancel(true);
            e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("“%1$s”的值“%2$s”在引入文件中重复。",
                    "TaskImportHelper_0", "ssc-task-formplugin"), field, value));
            return;
        }
        pageCache.put(cacheKey, SerializationUtils.toJsonString(values));
    }
}

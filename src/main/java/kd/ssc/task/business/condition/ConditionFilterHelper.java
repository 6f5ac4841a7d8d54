/*
 * Supplies the task_task entity type from the metadata cache as the set of fields that condition
 * references can use.
 */
package kd.ssc.task.business.condition;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 条件引用（ssc_apply_condition）的条件字段
 */
public class ConditionFilterHelper {

    /** 条件可引用的字段：共享任务的字段 */
    public static MainEntityType buildConFieldEntityType() {
        return EntityMetadataCache.getDataEntityType("task_task");
    }
}

/*
 * Reads centre settings through TaskParamHelper and metadata ids through bos queries.
 * getSscSettingInfo turns the exact texts "true" and "false" into Booleans and passes other values
 * through, while getCtrlParam always yields text or null. The three query helpers each return a
 * new list of string ids, empty when nothing matches.
 */
package kd.ssc.task.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import kd.ssc.config.TaskParamHelper;

/**
 * 共享平台的通用取数
 */
public class SSCBosUtil {

    /**
     * 共享设置（任务应用参数）的值；"true"/"false"按布尔值返回
     *
     * @param key      参数标识
     * @param useCache 为true时取缓存中的参数（此处统一由参数服务读取）
     */
    public static Object getSscSettingInfo(String key, boolean useCache) {
        Object value = TaskParamHelper.getTaskParamByName(key);
        // The comparison is exact, so "TRUE" comes back as the string unchanged.
        if ("true".equals(value) || "false".equals(value)) {
            return Boolean.valueOf((String) value);
        }
        return value;
    }

    /**
     * 共享的控制参数（文本），未设置时为null
     */
    public static String getCtrlParam(String key) {
        Object value = TaskParamHelper.getTaskParamByName(key);
        // A non-string value is rendered with toString, e.g. a Boolean becomes "true".
        return value == null ? null : value.toString();
    }

    /**
     * 主表为该表的实体设计id
     */
    public static List<String> queryEntityByTable(String tableName) {
        List<String> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_entitydesign", "id",
                new QFilter[] {new QFilter("tablename", "=", tableName)})) {
            ids.add(row.getString("id"));
        }
        return ids;
    }

    /**
     * 这些编码的表单设计id
     */
    public static List<String> queryFormDesignByNumber(List<String> numbers) {
        List<String> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_formmeta", "id",
                new QFilter[] {new QFilter("number", "in", numbers)})) {
            ids.add(row.getString("id"));
        }
        return ids;
    }

    /**
     * 这些实体的表单设计id
     */
    public static List<String> queryFormDesignByEntity(Set<String> entityIds) {
        List<String> ids = new ArrayList<>();
        // The set is copied into a list for the "in" filter.
        for (DynamicObject row : QueryServiceHelper.query("bos_formmeta", "id",
                new QFilter[] {new QFilter("entityid", "in", new ArrayList<>(entityIds))})) {
            ids.add(row.getString("id"));
        }
        return ids;
    }
}

/*
 * Keeps two in-memory markers: the ids of tasks being distributed, and which user holds a task
 * open for approval. Both live in static concurrent collections, so every caller in the same JVM
 * shares them and they are lost on restart. Callers put an entry when work starts and must remove
 * it when the work ends.
 */
package kd.ssc.task.helper;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 互斥缓存：正在分配的任务
 */
public class MutexCacheHelper {
    private static final Set<Long> DIST_TASKS = ConcurrentHashMap.newKeySet();

    public static boolean containsMutexCache4Dist(long taskId) {
        return DIST_TASKS.contains(taskId);
    }

    public static void putMutexCache4Dist(long taskId) {
        DIST_TASKS.add(taskId);
    }

    public static void removeMutexCache4Dist(long taskId) {
        DIST_TASKS.remove(taskId);
    }

    public static void batchRemoveMutexCache4Dist(Long[] taskIds) {
        for (Long taskId : taskIds) {
            DIST_TASKS.remove(taskId);
        }
    }

    /** 正在处理的任务：任务 id -> 处理人（用户 id） */
    private static final java.util.Map<String, String> APPROVE_TASKS = new ConcurrentHashMap<>();

    /**
     * 用户打开任务处理页面时占用任务
     */
    public static void putMutexCache(String userId, String taskId) {
        // A later put replaces the earlier holder without warning, and containsMutexCache checks
        // only the task, not the user.
        APPROVE_TASKS.put(taskId, userId);
    }

    public static boolean containsMutexCache(String taskId) {
        return taskId != null && APPROVE_TASKS.containsKey(taskId);
    }

    public static void removeMutexCache(String taskId) {
        if (taskId != null) {
            APPROVE_TASKS.remove(taskId);
        }
    }
}

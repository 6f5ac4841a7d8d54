package kd.ssc.task.partask.service;

/**
 * 专项流程实例节点服务
 */
public interface ParTaskNodeService {

    /**
     * 任务所在的专项流程实例，不属于专项流程时为0
     */
    long getInstIdByTaskId(long taskId);
}

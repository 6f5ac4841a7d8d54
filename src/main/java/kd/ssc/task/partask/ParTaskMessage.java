/*
 * An immutable, serializable message that carries instance, node, task and workflow ids;
 * ParTaskNodeServiceImpl.getNextNodeMsg builds one for each node of an approved task.
 */
package kd.ssc.task.partask;

import java.io.Serializable;

/**
 * 专项流程（一并审）推进消息：某实例节点的任务已审批，流程向后推进
 */
public class ParTaskMessage implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized messages readable after recompiling, as long as
     * the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private final long instId;

    private final long nodeId;

    private final long taskId;

    private final long workflowId;

    public ParTaskMessage(long instId, long nodeId, long taskId, long workflowId) {
        this.instId = instId;
        this.nodeId = nodeId;
        this.taskId = taskId;
        this.workflowId = workflowId;
    }

    public long getInstId() {
        return instId;
    }

    public long getNodeId() {
        return nodeId;
    }

    public long getTaskId() {
        return taskId;
    }

    public long getWorkflowId() {
        return workflowId;
    }

    @Override
    public String toString() {
        return "ParTaskMessage{instId=" + instId + ", nodeId=" + nodeId + ", taskId=" + taskId + ", workflowId=" + workflowId + "}";
    }
}

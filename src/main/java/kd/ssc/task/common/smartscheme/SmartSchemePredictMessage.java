/*
 * Serializable queue message carrying the ids of approved history tasks and their bill type keys.
 * Both lists are copied on construction and on every get, so neither the sender nor a receiver can
 * change the message's contents.
 */
package kd.ssc.task.common.smartscheme;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 任务风险预测队列的消息：已审批的历史任务及其单据标识
 */
public class SmartSchemePredictMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Long> taskIds;

    private final List<String> billTypeKeys;

    public SmartSchemePredictMessage(List<Long> taskIds, List<String> billTypeKeys) {
        this.taskIds = new ArrayList<>(taskIds);
        this.billTypeKeys = new ArrayList<>(billTypeKeys);
    }

    public List<Long> getTaskIds() {
        return new ArrayList<>(taskIds);
    }

    public List<String> getBillTypeKeys() {
        return new ArrayList<>(billTypeKeys);
    }

    @Override
    public String toString() {
        // Appends both lists' own toString, e.g. SmartSchemePredictMessage[1, 2][a, b].
        return "SmartSchemePredictMessage" + taskIds + billTypeKeys;
    }
}

/*
 * Publishes one message for each start-node task type of a bill to the ssc queue named by
 * CREATE_QUEUE. Each message is a map with billId, billTypeId, taskTypeId and workFlowId, so a
 * consumer receives the bill once per task type.
 */
package kd.ssc.task.create;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

/**
 * 按工作流生成专项（一并审）任务：发布生成开始节点任务的初始消息
 */
public class CreateParTaskByWorkFlow {

    private static final Log log = LogFactory.getLog(CreateParTaskByWorkFlow.class);

    public static final String CREATE_QUEUE = "kd.ssc.task.ssc_partask_create_queue";

    /**
     * 为单据的每个开始节点任务类型发布一条生成任务的初始消息
     */
    public void publishInialMessage(String billId, long billTypeId, Long[] taskTypeIds, long workFlowId) {
        log.info("publishInialMessage billId={}, billTypeId={}, taskTypeIds={}, workFlowId={}", billId, billTypeId,
                Arrays.toString(taskTypeIds), workFlowId);
        MessagePublisher pub = MQFactory.get().createSimplePublisher("ssc", CREATE_QUEUE);
        // The publisher is closed in finally, so it is released even when a publish throws partway
        // through; messages already sent stay sent, and an empty taskTypeIds array publishes
        // nothing.
        try {
            for (Long taskTypeId : taskTypeIds) {
                Map<String, Object> msg = new HashMap<>(4);
                msg.put("billId", billId);
                msg.put("billTypeId", billTypeId);
                msg.put("taskTypeId", taskTypeId);
                msg.put("workFlowId", workFlowId);
                pub.publish(msg);
            }
        } finally {
            pub.close();
        }
    }
}

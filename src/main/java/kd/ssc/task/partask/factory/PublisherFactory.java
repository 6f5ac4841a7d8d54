/*
 * Each getParTaskPub call asks MQFactory for a new simple publisher bound to the ssc app and the
 * PARTASK_QUEUE queue.
 */
package kd.ssc.task.partask.factory;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

/**
 * 专项流程消息的发布者
 */
public class PublisherFactory {

    public static final String PARTASK_QUEUE = "kd.ssc.task.ssc_partask_queue";

    public static MessagePublisher getParTaskPub() {
        return MQFactory.get().createSimplePublisher("ssc", PARTASK_QUEUE);
    }
}

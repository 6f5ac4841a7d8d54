// Stand-in of the host platform's API (kd.bos.*), not the host: the message queue. A publisher keeps
// what it was given in PUBLISHED (queue -> messages) instead of sending it anywhere; the runner prints each.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MQFactory {
    public static final Map<String, List<Object>> PUBLISHED = new LinkedHashMap<>();
    private static final MQFactory INSTANCE = new MQFactory();

    public static MQFactory get() {
        return INSTANCE;
    }

    /**
     * The region is ignored here, unlike the platform's factory, which uses it to find the queue.
     */
    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher(queue, PUBLISHED.computeIfAbsent(queue, q -> new ArrayList<>()));
    }
}

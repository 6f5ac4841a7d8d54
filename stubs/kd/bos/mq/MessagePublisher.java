// Stand-in of the host platform's API (kd.bos.*), not the host: a queue publisher that keeps its messages (the runner prints each).
package kd.bos.mq;

import java.util.List;

public class MessagePublisher {
    private final String queue;
    private final List<Object> messages;

    public MessagePublisher(String queue, List<Object> messages) {
        this.queue = queue;
        this.messages = messages;
    }

    public void publish(Object message) {
        messages.add(message);
        stub.Host.shown(null, "mq " + queue + ": " + stub.Show.text(message));
    }

    /**
     * This does nothing here, unlike the platform's close, which releases the publisher.
     */
    public void close() {
    }
}

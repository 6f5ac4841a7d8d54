// Stand-in of the host platform's API (kd.bos.*), not the host: a queue publisher that keeps its messages.
package kd.bos.mq;

import java.util.List;

public class MessagePublisher {
    private final List<Object> messages;

    public MessagePublisher(List<Object> messages) {
        this.messages = messages;
    }

    public void publish(Object message) {
        messages.add(message);
    }

    public void close() {
    }
}

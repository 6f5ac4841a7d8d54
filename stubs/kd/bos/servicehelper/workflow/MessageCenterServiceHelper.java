// Stand-in of the host platform's API (kd.bos.*), not the host: the message centre; the stand-in keeps
// the messages sent in this run (the runner prints each).
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    public static final List<MessageInfo> SENT = new ArrayList<>();

    public static Long sendMessage(MessageInfo message) {
        SENT.add(message);
        stub.Host.shown(null, "sent " + message);
        // The id returned is this run's message count, not an id the platform's message centre
        // stores.
        return (long) SENT.size();
    }
}

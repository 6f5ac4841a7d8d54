// Stand-in of the host platform's API (kd.bos.*), not the host: a client call-back the page asked for (addClientCallBack) coming back.
package kd.bos.form.events;

import java.util.EventObject;

public class ClientCallBackEvent extends EventObject {
    private final String name;

    public ClientCallBackEvent(Object source, String name) {
        super(source);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

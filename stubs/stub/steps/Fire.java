// Part of the host stand-in, not the host: {"fire": "afterCopyData"} fires that event of the form's
// plugin (a method taking one EventObject), as the host does when the event happens.
package stub.steps;

import java.lang.reflect.Method;
import java.util.EventObject;

import com.alibaba.fastjson.JSONObject;

import stub.Host;
import stub.Step;

public class Fire implements Step {
    @Override
    public void run(Host host, JSONObject step) throws Exception {
        Method m = Host.find(host.target.getClass(), step.getString("fire"), 1);
        m.invoke(host.target, new EventObject(host.view));
    }
}

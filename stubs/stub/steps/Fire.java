// Part of the host stand-in, not the host: {"fire": "afterCopyData", "event": {...}} fires that event of the
// form's plugin as the host does when the event happens, with the event class its method declares: an
// EventObject of the form, or that class from "event" (its fields by name; none given: as the host creates
// it); prints such an event as the plugin left it.
package stub.steps;

import java.lang.reflect.Method;
import java.util.EventObject;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import stub.Host;
import stub.Show;
import stub.Step;

public class Fire implements Step {
    @Override
    public void run(Host host, JSONObject step) throws Exception {
        Method m = Host.find(host.target.getClass(), step.getString("fire"), 1);
        Class<?> type = m.getParameterTypes()[0];
        if (type.isAssignableFrom(EventObject.class)) {
            m.invoke(host.target, new EventObject(host.view));
            return;
        }
        Object e = JSON.parseObject(step.containsKey("event") ? step.getJSONObject("event").toJSONString() : "{}", type);
        m.invoke(host.target, e);
        host.view.log("event " + Show.text(e));
    }
}

// Part of the host stand-in, not the host: {"customEvent": key, "eventName": name, "args": json} fires
// the plugin's customEvent as the page element with that key sends it (args given as JSON or text).
package stub.steps;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import stub.Host;
import stub.Step;

public class CustomEvent implements Step {
    @Override
    public void run(Host host, JSONObject step) {
        Object args = step.get("args");
        String text = args == null ? null : args instanceof String ? (String) args : JSONObject.toJSONString(args);
        ((AbstractFormPlugin) host.target).customEvent(new CustomEventArgs(host.view.getControl(step.getString("customEvent")),
                step.getString("customEvent"), step.getString("eventName"), text));
    }
}

// Part of the host stand-in, not the host: {"beforeItemClick": itemKey, "toolbar": key} fires
// beforeItemClick on the toolbar's listeners; the click goes on only when none cancels it.
package stub.steps;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import stub.Host;
import stub.Step;

public class BeforeItemClick implements Step {
    @Override
    public void run(Host host, JSONObject step) {
        Control c = host.view.getControl(step.containsKey("toolbar") ? step.getString("toolbar") : "toolbarap");
        BeforeItemClickEvent e = new BeforeItemClickEvent(c, step.getString("beforeItemClick"), step.getString("op"));
        // a list plugin gets its list toolbar's clicks without registering for them
        for (Object l : c.listeners().isEmpty() && host.target instanceof kd.bos.list.plugin.AbstractListPlugin
                ? java.util.Collections.singletonList(host.target) : c.listeners()) {
            if (l instanceof ItemClickListener) {
                ((ItemClickListener) l).beforeItemClick(e);
            }
        }
        host.view.log("item " + e.getItemKey() + (e.isCancel() ? " cancelled" : " goes on"));
    }
}

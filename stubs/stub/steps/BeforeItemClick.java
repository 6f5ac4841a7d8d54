// Part of the host stand-in, not the host: {"beforeItemClick": itemKey, "toolbar": key} fires
// beforeItemClick on the toolbar's item-click listeners (and a list plugin); the click goes on only when none cancels it.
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
        for (Object l : host.itemClickListeners(c)) {
            if (l instanceof ItemClickListener) {
                ((ItemClickListener) l).beforeItemClick(e);
            }
        }
        host.view.log("item " + e.getItemKey() + (e.isCancel() ? " cancelled" : " goes on"));
    }
}

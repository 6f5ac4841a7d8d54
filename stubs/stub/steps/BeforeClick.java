// Part of the host stand-in, not the host: {"beforeClick": key} fires beforeClick on the control's click
// listeners; the click goes on only when none cancels it.
package stub.steps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import stub.Host;
import stub.Step;

public class BeforeClick implements Step {
    @Override
    public void run(Host host, JSONObject step) {
        Control c = host.view.getControl(step.getString("beforeClick"));
        List<Object> ls = new ArrayList<>(c.listeners("click"));
        BeforeClickEvent e = new BeforeClickEvent(c);
        for (Object l : ls) {
            if (l instanceof ClickListener) {
                ((ClickListener) l).beforeClick(e);
            }
        }
        if (e.isCancel()) {
            host.view.log("click " + c.getKey() + " cancelled");
            return;
        }
        for (Object l : ls) {
            if (l instanceof ClickListener) {
                ((ClickListener) l).click(new EventObject(c));
            }
        }
    }
}

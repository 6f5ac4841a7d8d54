// Part of the host stand-in, not the host: {"f7": fieldKey} opens the field's F7 list: fires
// beforeF7Select on the field's listeners and shows the list page with what they set.
package stub.steps;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import stub.Host;
import stub.Step;

public class F7 implements Step {
    @Override
    public void run(Host host, JSONObject step) {
        Control c = host.view.getControl(step.getString("f7"));
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(c, host.view.getModel().getProperty(c.getKey()));
        if (step.containsKey("method")) {
            e.setSourceMethod(step.getString("method"));
        }
        for (Object l : c.listeners("f7")) {
            if (l instanceof BeforeF7SelectListener) {
                ((BeforeF7SelectListener) l).beforeF7Select(e);
            }
        }
        if (e.isCancel()) {
            host.view.log("f7 " + c.getKey() + " cancelled");
            return;
        }
        host.view.log("f7 " + c.getKey() + ": " + e.getFormShowParameter()
                + (e.getCustomQFilters().isEmpty() ? "" : " custom " + e.getCustomQFilters()));
    }
}

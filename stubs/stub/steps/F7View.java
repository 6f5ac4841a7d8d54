// Part of the host stand-in, not the host: {"f7View": fieldKey} asks to view the basedata field's detail:
// fires beforeF7ViewDetail on the field's listeners and shows whether it was cancelled.
package stub.steps;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;
import stub.Host;
import stub.Step;

public class F7View implements Step {
    @Override
    public void run(Host host, JSONObject step) {
        Control c = host.view.getControl(step.getString("f7View"));
        BeforeF7ViewDetailEvent e = new BeforeF7ViewDetailEvent(c);
        for (Object l : c.listeners("f7View")) {
            if (l instanceof BeforeF7ViewDetailListener) {
                ((BeforeF7ViewDetailListener) l).beforeF7ViewDetail(e);
            }
        }
        host.view.log("f7 view " + c.getKey() + (e.isCancel() ? " cancelled" : " opened"));
    }
}

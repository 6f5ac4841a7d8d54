// Part of the host stand-in, not the host: {"quickAdd": fieldKey} opens the field's quick-add form: fires
// beforeQuickAddNew on the field's listeners and shows the form with what they set.
package stub.steps;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import stub.Host;
import stub.Step;

public class QuickAdd implements Step {
    @Override
    public void run(Host host, JSONObject step) {
        Control c = host.view.getControl(step.getString("quickAdd"));
        BeforeQuickAddNewEvent e = new BeforeQuickAddNewEvent(c);
        for (Object l : c.listeners("quickAdd")) {
            if (l instanceof BeforeQuickAddNewListener) {
                ((BeforeQuickAddNewListener) l).beforeQuickAddNew(e);
            }
        }
        host.view.showForm(e.getShowParameter());
    }
}

// Part of the host stand-in, not the host: {"progress": barKey} is one tick of a started progress bar: fires
// onProgress on its listeners and shows the progress they report.
package stub.steps;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import stub.Host;
import stub.Step;

public class Progress implements Step {
    @Override
    public void run(Host host, JSONObject step) {
        Control bar = host.view.getControl(step.getString("progress"));
        ProgressEvent e = new ProgressEvent(bar);
        for (Object l : bar.listeners("progress")) {
            if (l instanceof ProgresssListener) {
                ((ProgresssListener) l).onProgress(e);
            }
        }
        host.view.log("progress " + bar.getKey() + " " + e.getProgress());
    }
}

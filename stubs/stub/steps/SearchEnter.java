// Part of the host stand-in, not the host: {"searchEnter": searchKey, "text": t} enters text in a
// search box: fires search on the box's enter listeners.
package stub.steps;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import stub.Host;
import stub.Step;

public class SearchEnter implements Step {
    @Override
    public void run(Host host, JSONObject step) {
        Control c = host.view.getControl(step.getString("searchEnter"));
        for (Object l : c.listeners()) {
            if (l instanceof SearchEnterListener) {
                ((SearchEnterListener) l).search(new SearchEnterEvent(c, step.getString("text")));
            }
        }
    }
}

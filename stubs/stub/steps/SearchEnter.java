// Part of the host stand-in, not the host: {"searchEnter": searchKey, "text": t} enters text in a
// search box: fires search on the box's enter listeners.
// {"searchEnter": key, "fields": [...]} searches chosen fields instead.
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
        // with "fields": [{"fieldName": [...], "value": [...]}] a search on chosen fields ("fields": null: the box cleared)
        java.util.List<java.util.Map<String, Object>> fields = null;
        if (step.getJSONArray("fields") != null) {
            fields = new java.util.ArrayList<>();
            for (Object f : step.getJSONArray("fields")) {
                fields.add((JSONObject) f);
            }
        }
        SearchEnterEvent e = step.containsKey("fields") ? new SearchEnterEvent(c, step.getString("text"), fields)
                : new SearchEnterEvent(c, step.getString("text"));
        for (Object l : c.listeners("search")) {
            if (l instanceof SearchEnterListener) {
                ((SearchEnterListener) l).search(e);
            }
        }
    }
}

// Part of the host stand-in, not the host: {"pickDate": calendarKey, "date": "yyyy-MM-dd"} is the user
// picking a day on a work calendar panel: the panel's selected dates become that day and its click
// fires on the panel's listeners.
package stub.steps;

import java.util.Collections;
import java.util.EventObject;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.WorkCalendar;
import kd.bos.form.control.events.ClickListener;
import stub.Host;
import stub.Step;

public class PickDate implements Step {
    @Override
    public void run(Host host, JSONObject step) {
        WorkCalendar calendar = host.view.getControl(step.getString("pickDate"));
        calendar.setDateList(Collections.singletonList(step.getString("date")));
        for (Object l : calendar.listeners("click")) {
            if (l instanceof ClickListener) {
                ((ClickListener) l).click(new EventObject(calendar));
            }
        }
    }
}

// Part of the host stand-in, not the host: {"setDate": fieldKey, "value": "yyyy-MM-dd[ HH:mm:ss]"} or
// {"setDate": fieldKey, "days": n} (now moved n days) is the user picking a date in a date field.
package stub.steps;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import stub.Host;
import stub.Step;

public class SetDate implements Step {
    @Override
    public void run(Host host, JSONObject step) throws Exception {
        Date date;
        if (step.containsKey("value")) {
            String v = step.getString("value");
            date = new SimpleDateFormat(v.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(v);
        } else {
            date = new Date(System.currentTimeMillis() + step.getLongValue("days") * 86400000L);
        }
        host.view.getModel().setValue(step.getString("setDate"), date);
    }
}

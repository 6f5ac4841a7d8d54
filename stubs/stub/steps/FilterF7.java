// Part of the host stand-in, not the host: {"filterF7": fieldName} opens the F7 of a filter panel field: fires the
// plugin's filterContainerBeforeF7Select and prints the filters and parameters it opens with.
package stub.steps;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import stub.Host;
import stub.Step;

public class FilterF7 implements Step {
    @Override
    public void run(Host host, JSONObject step) throws Exception {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(step.getString("filterF7"));
        Host.find(host.target.getClass(), "filterContainerBeforeF7Select", 1).invoke(host.target, e);
        host.view.log("filter f7 " + e);
    }
}

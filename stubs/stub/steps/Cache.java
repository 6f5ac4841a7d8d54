// Part of the host stand-in, not the host: {"cache": key, "value": v} is another page (e.g. the bill page
// shown in the form's container, once loaded) writing v into this form's page cache.
package stub.steps;

import com.alibaba.fastjson.JSONObject;

import stub.Host;
import stub.Step;

public class Cache implements Step {
    @Override
    public void run(Host host, JSONObject step) {
        host.view.getPageCache().put(step.getString("cache"), step.getString("value"));
    }
}

// Part of the host stand-in, not the host: {"queryByOr": filterContainerKey} searches text typed in the fast filter:
// fires the panel's listeners and prints whether the words are combined with OR.
package stub.steps;

import com.alibaba.fastjson.JSONObject;

import kd.bos.filter.FilterContainer;
import stub.Host;
import stub.Step;

public class QueryByOr implements Step {
    @Override
    public void run(Host host, JSONObject step) {
        FilterContainer c = host.view.getControl(step.getString("queryByOr"));
        host.view.log("fast filter by " + (c.fireQueryByOr() ? "or" : "and"));
    }
}

// Part of the host stand-in, not the host: {"sortFilter": [column, ...]} asks the report plugin which columns can be
// sorted and filtered; prints the answer.
package stub.steps;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import stub.Host;
import stub.Step;

public class SortFilter implements Step {
    @Override
    public void run(Host host, JSONObject step) {
        List<SortAndFilterEvent> events = new ArrayList<>();
        for (Object c : step.getJSONArray("sortFilter")) {
            events.add(new SortAndFilterEvent(c.toString()));
        }
        ((AbstractReportFormPlugin) host.target).setSortAndFilter(events);
        host.view.log("sort/filter " + events);
    }
}

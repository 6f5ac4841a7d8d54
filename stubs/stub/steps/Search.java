// Part of the host stand-in, not the host: {"search": {"customfilter": [{"FieldName": [...], "Value": [...]}, ...],
// "schemefilter": [...]}, "current": {"FieldName": [...], "Value": [...]}} fires the plugin's
// filterContainerSearchClick with those submitted values; prints them, and the panel's common fields,
// as the plugin left them.
package stub.steps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import stub.Host;
import stub.Step;

public class Search implements Step {
    @Override
    public void run(Host host, JSONObject step) throws Exception {
        Map<String, List<Map<String, List<Object>>>> values = new LinkedHashMap<>();
        JSONObject search = step.getJSONObject("search");
        for (String kind : search.keySet()) {
            List<Map<String, List<Object>>> l = JSON.parseObject(search.getJSONArray(kind).toJSONString(),
                    new TypeReference<List<Map<String, List<Object>>>>() { });
            for (Map<String, List<Object>> m : l) {
                for (Map.Entry<String, List<Object>> e : m.entrySet()) {
                    e.setValue(new ArrayList<>(e.getValue()));
                }
            }
            values.put(kind, l);
        }
        Map<String, List<Object>> current = step.containsKey("current") ? JSON.parseObject(step.getJSONObject("current").toJSONString(),
                new TypeReference<Map<String, List<Object>>>() { }) : null;
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(new SearchClickEvent(values, current));
        Host.find(host.target.getClass(), "filterContainerSearchClick", 1).invoke(host.target, args);
        host.view.log("search " + values);
        for (kd.bos.filter.FilterColumn c : FilterInit.last) {
            host.view.log("filter " + c);
        }
    }
}

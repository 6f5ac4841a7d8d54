// Part of the host stand-in, not the host: {"filterInit": [field, ...], "fast": [...], "scheme": [...], "preset":
// {column: {field: [values]}}, "defaults": {field: [values]}} builds the filter panel with those common (and fast, scheme) fields and fires the
// plugin's filterContainerInit (a list's, or a report's with its query parameter); prints the fields.
package stub.steps;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import stub.Host;
import stub.Step;

public class FilterInit implements Step {
    /** The common fields of the panel built last (a later search shows them as the plugin left them). */
    static List<FilterColumn> last = new ArrayList<>();

    @Override
    public void run(Host host, JSONObject step) throws Exception {
        List<FilterColumn> common = columns(step.getJSONArray("filterInit"));
        last = common;
        FilterContainerInitEvent e = new FilterContainerInitEvent(common);
        e.getFastFilterColumns().addAll(columns(step.getJSONArray("fast")));
        e.getSchemeFilterColumns().addAll(columns(step.getJSONArray("scheme")));
        JSONObject preset = step.getJSONObject("preset");
        if (preset != null) {
            for (FilterColumn c : common) {
                if (preset.containsKey(c.getFieldName())) {
                    ControlFilters f = new ControlFilters();
                    JSONObject byField = preset.getJSONObject(c.getFieldName());
                    for (String field : byField.keySet()) {
                        for (Object v : byField.getJSONArray(field)) {
                            f.setFilter(field, v);
                        }
                    }
                    ((CommonFilterColumn) c).getContext().setControlFilters(f);
                }
            }
        }
        JSONObject defaults = step.getJSONObject("defaults");
        for (FilterColumn c : common) {
            if (defaults != null && defaults.containsKey(c.getFieldName())) {
                ((CommonFilterColumn) c).setDefaultValues(defaults.getJSONArray(c.getFieldName()).toArray());
            }
        }
        if (host.target instanceof AbstractListPlugin) {
            ((AbstractListPlugin) host.target).filterContainerInit(new FilterContainerInitArgs(e));
        } else {
            java.lang.reflect.Method m = Host.find(host.target.getClass(), "filterContainerInit", 2);
            m.setAccessible(true);
            ReportQueryParam p = (ReportQueryParam) Host.find(host.target.getClass(), "getQueryParam", 0).invoke(host.target);
            m.invoke(host.target, e, p);
        }
        for (FilterColumn c : common) {
            host.view.log("filter " + c);
        }
    }

    private static List<FilterColumn> columns(JSONArray names) {
        List<FilterColumn> l = new ArrayList<>();
        if (names != null) {
            for (Object n : names) {
                l.add(new CommonFilterColumn(n.toString()));
            }
        }
        return l;
    }
}

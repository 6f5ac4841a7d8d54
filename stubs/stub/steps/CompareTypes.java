// Part of the host stand-in, not the host: {"compareTypes": fieldKey, "items": [value, ...]} fires the list plugin's
// listColumnCompareTypesSet for a column offering those values; prints the values left.
package stub.steps;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import stub.Host;
import stub.Step;

public class CompareTypes implements Step {
    @Override
    public void run(Host host, JSONObject step) {
        List<ValueMapItem> items = new ArrayList<>();
        for (Object v : step.getJSONArray("items")) {
            items.add(new ValueMapItem(v.toString(), new LocaleString(v.toString())));
        }
        ((AbstractListPlugin) host.target).listColumnCompareTypesSet(new ListColumnCompareTypesSetEvent(step.getString("compareTypes"), items));
        List<String> left = new ArrayList<>();
        for (ValueMapItem i : items) {
            left.add(i.getValue());
        }
        host.view.log("compare items " + left);
    }
}

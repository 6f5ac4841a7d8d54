// Part of the host stand-in, not the host: {"listData": "field,field", "filter": [[prop, cp, value]]} asks the
// list plugin for its data provider (beforeCreateListDataProvider), reads the first page of the list's
// entity with it and prints the rows.
package stub.steps;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import stub.Host;
import stub.Show;
import stub.Step;

public class ListData implements Step {
    @Override
    public void run(Host host, JSONObject step) {
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(host.view);
        ((AbstractListPlugin) host.target).beforeCreateListDataProvider(args);
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        provider.setEntityId(host.view.getEntityId());
        provider.setSelectFields(step.getString("listData"));
        List<QFilter> filters = new ArrayList<>();
        JSONArray fs = step.getJSONArray("filter");
        if (fs != null) {
            for (Object f : fs) {
                JSONArray a = (JSONArray) f;
                filters.add(new QFilter(a.getString(0), a.getString(1), a.get(2)));
            }
        }
        provider.setQFilters(filters);
        // Reads rows 0 to 100 here, whatever the list's page size; the host asks for the grid's
        // current page.
        for (DynamicObject o : provider.getData(0, 100)) {
            host.view.log("row " + Show.text(o));
        }
    }
}

// Part of the host stand-in, not the host: {"select": [pk, ...]} selects those rows of the list.
package stub.steps;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.list.IListView;
import stub.Host;
import stub.Step;

public class Select implements Step {
    @Override
    public void run(Host host, JSONObject step) {
        IListView list = (IListView) host.view;
        list.getSelectedRows().clear();
        for (Object id : step.getJSONArray("select")) {
            list.getSelectedRows().add(new ListSelectedRow(id instanceof Integer ? Long.valueOf((Integer) id) : id));
        }
        list.log("selected " + list.getSelectedRows().size());
    }
}

// Part of the host stand-in, not the host: {"closedRows": actionId, "rows": [pk, ...]} closes a list picker
// opened with that callback, returning the rows chosen (a ListSelectedRowCollection), as the host does.
package stub.steps;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import stub.Host;
import stub.Step;

public class ClosedRows implements Step {
    @Override
    public void run(Host host, JSONObject step) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object id : step.getJSONArray("rows")) {
            rows.add(new ListSelectedRow(id instanceof Integer ? Long.valueOf((Integer) id) : id));
        }
        ((AbstractFormPlugin) host.target).closedCallBack(new ClosedCallBackEvent(host.view, step.getString("closedRows"), rows));
    }
}

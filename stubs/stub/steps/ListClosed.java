// Part of the host stand-in, not the host: {"listClosed": actionId, "rows": [pk, ...]} is a list (F7) page
// closing with those rows picked: fires closedCallBack on the form's plugin with the selected rows.
package stub.steps;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import stub.Host;
import stub.Step;

public class ListClosed implements Step {
    @Override
    public void run(Host host, JSONObject step) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object id : step.getJSONArray("rows")) {
            rows.add(new ListSelectedRow(id instanceof Integer ? Long.valueOf((Integer) id) : id));
        }
        ((AbstractFormPlugin) host.target).closedCallBack(new ClosedCallBackEvent(host.view, step.getString("listClosed"), rows));
    }
}

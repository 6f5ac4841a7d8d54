// Part of the host stand-in, not the host: {"listOperate": key, "focus": {"id": pk, "number": n}} runs a list
// operation (Donothing) with the row the cursor is on: beforeDoOperation, then afterDoOperation unless cancelled.
package stub.steps;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import stub.Host;
import stub.Step;

public class ListOperate implements Step {
    @Override
    public void run(Host host, JSONObject step) {
        String key = step.getString("listOperate");
        Donothing op = new Donothing(key);
        JSONObject focus = step.getJSONObject("focus");
        if (focus != null) {
            ListSelectedRow row = new ListSelectedRow(focus.get("id"));
            row.setNumber(focus.getString("number"));
            op.setListFocusRow(row);
        }
        AbstractFormPlugin plugin = (AbstractFormPlugin) host.target;
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        plugin.beforeDoOperation(before);
        if (before.isCancel()) {
            host.view.log("operation " + key + " cancelled");
            return;
        }
        plugin.afterDoOperation(new AfterDoOperationEventArgs(op, key, new OperationResult()));
    }
}

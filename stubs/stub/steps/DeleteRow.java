// Part of the host stand-in, not the host: {"deleteRow": entryKey, "row": n, "op": operateKey} deletes an entry row
// as the host's delete-row operation does: beforeDoOperation with a DeleteEntry (stops when cancelled), the
// model's current row set to n, beforeDeleteRow, the row removed, afterDeleteRow, then afterDoOperation.
package stub.steps;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import stub.Host;
import stub.Step;

public class DeleteRow implements Step {
    @Override
    public void run(Host host, JSONObject step) {
        String entry = step.getString("deleteRow");
        int row = step.getIntValue("row");
        String key = step.containsKey("op") ? step.getString("op") : "deleteentry";
        AbstractFormPlugin plugin = (AbstractFormPlugin) host.target;
        DeleteEntry op = new DeleteEntry(key);
        host.view.getModel().setEntryCurrentRowIndex(entry, row);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        plugin.beforeDoOperation(before);
        if (before.isCancel()) {
            host.view.log("operation " + key + " cancelled");
            return;
        }
        // Only row n is deleted here, while the host's delete-row operation can delete every
        // selected row at once.
        int[] rows = new int[] {row};
        plugin.beforeDeleteRow(new BeforeDeleteRowEventArgs(new EntryProp(entry), rows));
        host.view.getModel().deleteEntryRow(entry, row);
        host.view.log("deleted " + entry + " row " + row);
        plugin.afterDeleteRow(new AfterDeleteRowEventArgs(new EntryProp(entry), rows));
        plugin.afterDoOperation(new AfterDoOperationEventArgs(op, key, new OperationResult()));
    }
}

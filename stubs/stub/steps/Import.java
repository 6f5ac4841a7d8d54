// Part of the host stand-in, not the host: {"import": [row, ...]} imports rows from a file as the host does:
// initImportData with all rows, then beforeImportData for each row (its source a BillModel with the row's new
// primary key); prints each row as the plugin left it, or its cancel messages.
package stub.steps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillModel;
import stub.Host;
import stub.Step;
import stub.Store;

public class Import implements Step {
    @Override
    public void run(Host host, JSONObject step) {
        AbstractFormPlugin plugin = (AbstractFormPlugin) host.target;
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object r : step.getJSONArray("import")) {
            rows.add((JSONObject) r);
        }
        plugin.initImportData(new InitImportDataEventArgs(host.view, rows));
        int i = 0;
        for (Map<String, Object> row : rows) {
            BillModel model = new BillModel(host.view, host.view.getEntityId());
            model.setPKValue(Store.newId());
            BeforeImportDataEventArgs e = new BeforeImportDataEventArgs(model, row);
            plugin.beforeImportData(e);
            host.view.log("import row " + i++ + (e.isCancel() ? " cancelled: " + e.getCancelMessages() : ": " + row));
        }
    }
}

// Part of the host stand-in, not the host: {"export": true} starts the export-to-Excel operation: fires the plugin's
// beforeDoOperation with it and shows whether it was cancelled.
package stub.steps;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.ExportExcel;
import kd.bos.form.plugin.AbstractFormPlugin;
import stub.Host;
import stub.Step;

public class Export implements Step {
    @Override
    public void run(Host host, JSONObject step) {
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new ExportExcel());
        ((AbstractFormPlugin) host.target).beforeDoOperation(args);
        host.view.log("export " + (args.isCancel() ? "cancelled" : "done"));
    }
}

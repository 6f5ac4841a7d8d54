// Part of the host stand-in, not the host: {"rowData": [{field: value, ...}, ...]} hands report rows to the
// report form plugin's processRowData, as the host does after a query, and prints the rows after it.
package stub.steps;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import stub.Host;
import stub.Show;
import stub.Step;

public class RowData implements Step {
    @Override
    public void run(Host host, JSONObject step) {
        AbstractReportFormPlugin form = (AbstractReportFormPlugin) host.target;
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType("report"), null);
        for (Object r : step.getJSONArray("rowData")) {
            DynamicObject o = new DynamicObject(rows.getDynamicObjectType());
            for (java.util.Map.Entry<String, Object> e : ((JSONObject) r).entrySet()) {
                o.set(e.getKey(), e.getValue());
            }
            rows.add(o);
        }
        form.processRowData("reportlistap", rows, form.getQueryParam());
        for (DynamicObject o : rows) {
            host.view.log("row " + Show.text(o));
        }
    }
}

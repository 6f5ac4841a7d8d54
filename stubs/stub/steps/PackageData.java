// Part of the host stand-in, not the host: {"packageData": listKey, "rows": [{...}]} hands a page of list rows
// to the list control's before-package-data listeners, then prints the rows as they will be shown.
package stub.steps;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforePackageDataEvent;
import kd.bos.list.events.BeforePackageDataListener;
import stub.Host;
import stub.Show;
import stub.Step;

public class PackageData implements Step {
    @Override
    public void run(Host host, JSONObject step) {
        BillList list = host.view.getControl(step.getString("packageData"));
        DynamicObjectType type = new DynamicObjectType(host.view.getEntityId());
        DynamicObjectCollection page = new DynamicObjectCollection(type, null);
        for (Object r : step.getJSONArray("rows")) {
            DynamicObject row = new DynamicObject(type);
            for (Map.Entry<String, Object> e : ((JSONObject) r).entrySet()) {
                row.set(e.getKey(), e.getValue());
            }
            page.add(row);
        }
        BeforePackageDataEvent event = new BeforePackageDataEvent(list, page);
        for (BeforePackageDataListener l : list.packageDataListeners) {
            l.beforePackageData(event);
        }
        for (DynamicObject row : page) {
            host.view.log("row " + Show.text(row.values()));
        }
    }
}

// Part of the host stand-in, not the host: {"setMul": fieldKey, "entity": basedataEntity, "ids": [pk, ...]} is
// the user choosing those rows in a multi-select basedata field: the field's new value (rows whose
// fbasedataid is a chosen row) is set, which fires propertyChanged.
package stub.steps;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import stub.Host;
import stub.Orm;
import stub.Step;

public class SetMul implements Step {
    @Override
    public void run(Host host, JSONObject step) {
        String key = step.getString("setMul");
        DynamicObject data = host.view.getModel().getDataEntity();
        MulBasedataDynamicObjectCollection value = new MulBasedataDynamicObjectCollection(data.getDynamicObjectType().entryType(key), data);
        for (Object id : step.getJSONArray("ids")) {
            value.addNew().set("fbasedataid", Orm.loadSingle(step.getString("entity"), id));
        }
        host.view.getModel().setValue(key, value);
    }
}

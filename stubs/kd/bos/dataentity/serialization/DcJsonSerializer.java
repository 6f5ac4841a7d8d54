// Stand-in of the host platform's API (kd.bos.*), not the host: rebuilds a row from its JSON (an object
// of field values; a list of objects under a key becomes the rows of that entry).
package kd.bos.dataentity.serialization;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DcJsonSerializer {
    private final DynamicObjectSerializationBinder binder;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    public Object deserializeFromString(String json, Object dataEntity) {
        DynamicObject o = new DynamicObject(binder.getType());
        fill(o, json == null || json.trim().isEmpty() ? new JSONObject() : JSON.parseObject(json));
        return o;
    }

    private static void fill(DynamicObject o, JSONObject json) {
        for (Map.Entry<String, Object> e : json.entrySet()) {
            if (e.getValue() instanceof JSONArray) {
                DynamicObjectType t = o.getDynamicObjectType().entryType(e.getKey());
                DynamicObjectCollection c = new DynamicObjectCollection(t, o);
                for (Object r : (JSONArray) e.getValue()) {
                    DynamicObject row = new DynamicObject(t);
                    fill(row, (JSONObject) r);
                    c.add(row);
                }
                o.set(e.getKey(), c);
            } else {
                o.set(e.getKey(), e.getValue());
            }
        }
    }
}

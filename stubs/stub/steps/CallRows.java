// Part of the host stand-in, not the host: {"callRows": method, "args": [...]} calls a method of the
// scenario's class like "call", but an argument written {"load": entity, "id": pk} is that row loaded
// whole from the store (as a caller holding the row passes it), and {"load": entity, "ids": [...]} an
// array of such rows.
package stub.steps;

import java.lang.reflect.Method;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import stub.Host;
import stub.Orm;
import stub.Show;
import stub.Step;

public class CallRows implements Step {
    @Override
    public void run(Host host, JSONObject step) throws Exception {
        JSONArray args = step.getJSONArray("args") == null ? new JSONArray() : step.getJSONArray("args");
        Method m = Host.find(host.target.getClass(), step.getString("callRows"), args.size());
        Object[] vals = new Object[args.size()];
        for (int i = 0; i < vals.length; i++) {
            Object a = args.get(i);
            if (a instanceof JSONObject && ((JSONObject) a).containsKey("load")) {
                JSONObject l = (JSONObject) a;
                if (l.containsKey("ids")) {
                    vals[i] = Orm.load(l.getString("load"), l.getJSONArray("ids")).toArray(new DynamicObject[0]);
                } else {
                    vals[i] = Orm.loadSingle(l.getString("load"), l.get("id"));
                }
            } else {
                vals[i] = JSON.parseObject(JSON.toJSONString(a), m.getGenericParameterTypes()[i]);
            }
        }
        m.setAccessible(true);
        host.out.add("  result: " + Show.text(m.invoke(host.target, vals)));
    }
}

// Part of the host stand-in, not the host: {"callRows": method, "args": [...]} calls a method of the
// scenario's class as "call" does; an argument written {"load": entity, "id": pk} is that row loaded
// whole from the store (as a caller holding the row passes it), and {"load": entity, "ids": [...]} such
// rows (an array or a list, as the parameter is).
package stub.steps;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stub.Host;
import stub.Step;

public class CallRows implements Step {
    @Override
    public void run(Host host, JSONObject step) throws Exception {
        host.call(step.getString("callRows"), step.getJSONArray("args") == null ? new JSONArray() : step.getJSONArray("args"));
    }
}

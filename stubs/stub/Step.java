// Part of the host stand-in, not the host: a scenario step kind that an area adds to the runner, as a
// class stub.steps.<Kind> (the step's first key with its first letter upper-cased).
package stub;

import com.alibaba.fastjson.JSONObject;

public interface Step {
    void run(Host host, JSONObject step) throws Exception;
}

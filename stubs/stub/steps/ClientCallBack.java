// Part of the host stand-in, not the host: {"clientCallBack": name} is the client coming back to a
// call-back the page asked for (addClientCallBack): fires clientCallBack on the form's plugin.
package stub.steps;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import stub.Host;
import stub.Step;

public class ClientCallBack implements Step {
    @Override
    public void run(Host host, JSONObject step) {
        ((AbstractFormPlugin) host.target).clientCallBack(new ClientCallBackEvent(host.view, step.getString("clientCallBack")));
    }
}

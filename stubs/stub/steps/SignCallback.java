// Part of the host stand-in, not the host: {"signCallback": true|false} is the e-signature the page asked
// for coming back (signed or not): fires signCallback on the form's plugin.
package stub.steps;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.ClientMethodResult;
import kd.bos.form.SignCallbackEvent;
import kd.bos.form.SignCallbackLisenter;
import stub.Host;
import stub.Step;

public class SignCallback implements Step {
    @Override
    public void run(Host host, JSONObject step) {
        ClientMethodResult result = new ClientMethodResult();
        result.setSuccess(step.getBooleanValue("signCallback"));
        ((SignCallbackLisenter) host.target).signCallback(new SignCallbackEvent(result, step.getString("clearText")));
    }
}

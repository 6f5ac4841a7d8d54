// Part of the host stand-in, not the host: {"beforeClosed": true} is the user closing the page: fires
// beforeClosed on the form's plugin.
package stub.steps;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import stub.Host;
import stub.Step;

public class BeforeClosed implements Step {
    @Override
    public void run(Host host, JSONObject step) {
        BeforeClosedEvent e = new BeforeClosedEvent(host.view);
        ((AbstractFormPlugin) host.target).beforeClosed(e);
        host.view.log(e.isCancel() ? "close cancelled" : "closing");
    }
}

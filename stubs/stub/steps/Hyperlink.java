// Part of the host stand-in, not the host: {"hyperlink": fieldName} clicks a hyperlink cell of the list's current row.
package stub.steps;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import stub.Host;
import stub.Step;

public class Hyperlink implements Step {
    @Override
    public void run(Host host, JSONObject step) {
        // Always row 0 here; the host passes the clicked row's index.
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(host.view, step.getString("hyperlink"), 0));
        ((AbstractListPlugin) host.target).billListHyperLinkClick(args);
        host.view.log("hyperlink " + step.getString("hyperlink") + (args.isCancel() ? " (host handling cancelled)" : ""));
    }
}

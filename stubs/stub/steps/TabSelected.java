// Part of the host stand-in, not the host: {"tabSelected": tabKey, "page": pageKey} is the user picking a
// tab page: the tab control makes it current and fires tabSelected on its listeners.
package stub.steps;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.container.Tab;
import stub.Host;
import stub.Step;

public class TabSelected implements Step {
    @Override
    public void run(Host host, JSONObject step) {
        Tab tab = host.view.getControl(step.getString("tabSelected"));
        tab.activeTab(step.getString("page"));
    }
}

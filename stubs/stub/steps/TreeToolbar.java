// Part of the host stand-in, not the host: {"treeToolbar": buttonKey} clicks a button of a tree list's tree
// toolbar (the plugin's treeToolbarClick with that button as source).
package stub.steps;

import java.util.EventObject;

import com.alibaba.fastjson.JSONObject;

import kd.bos.list.plugin.StandardTreeListPlugin;
import stub.Host;
import stub.Step;

public class TreeToolbar implements Step {
    @Override
    public void run(Host host, JSONObject step) {
        ((StandardTreeListPlugin) host.target).treeToolbarClick(new EventObject(host.view.getControl(step.getString("treeToolbar"))));
    }
}

// Part of the host stand-in, not the host: {"treeSelect": treeKey, "node": id} selects a node of a tree
// control (no node when "node" is missing), as the user clicking it leaves the tree's state.
package stub.steps;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.TreeView;
import stub.Host;
import stub.Step;

public class TreeSelect implements Step {
    @Override
    public void run(Host host, JSONObject step) {
        TreeView tree = host.view.getControl(step.getString("treeSelect"));
        tree.getTreeState().getSelectedNodes().clear();
        if (step.containsKey("node")) {
            Map<String, Object> node = new HashMap<>();
            node.put("id", step.getString("node"));
            tree.getTreeState().getSelectedNodes().add(node);
        }
    }
}

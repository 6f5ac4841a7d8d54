// Part of the host stand-in, not the host: {"treeQuery": nodeId, "control": treeKey} expands a node of a tree
// control whose children are loaded on demand: fires queryTreeNodeChildren on the tree's query listeners.
package stub.steps;

import java.util.ArrayList;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import stub.Host;
import stub.Step;

public class TreeQuery implements Step {
    @Override
    public void run(Host host, JSONObject step) {
        Control tree = host.view.getControl(step.getString("control"));
        TreeNodeEvent e = new TreeNodeEvent(tree, null, step.getString("treeQuery"));
        for (Object l : new ArrayList<>(tree.listeners("treeQuery"))) {
            if (l instanceof TreeNodeQueryListener) {
                ((TreeNodeQueryListener) l).queryTreeNodeChildren(e);
            }
        }
    }
}

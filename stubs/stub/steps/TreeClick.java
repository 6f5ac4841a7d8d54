// Part of the host stand-in, not the host: {"treeClick": nodeId, "control": treeKey, "parent": parentId} clicks
// a tree node: fires treeNodeClick on the tree control's listeners, or on the plugin (a tree list) when
// no control is named.
package stub.steps;

import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import stub.Host;
import stub.Step;

public class TreeClick implements Step {
    @Override
    public void run(Host host, JSONObject step) {
        Control c = step.containsKey("control") ? host.view.getControl(step.getString("control")) : null;
        TreeNodeEvent e = new TreeNodeEvent(c == null ? host.view : c, step.getString("parent"), step.getString("treeClick"));
        if (c == null && host.target instanceof kd.bos.list.plugin.StandardTreeListPlugin) {
            kd.bos.list.plugin.StandardTreeListPlugin tree = (kd.bos.list.plugin.StandardTreeListPlugin) host.target;
            tree.getTreeModel().setCurrentNodeId(step.getString("treeClick"));
            tree.treeNodeClick(e);
            return;
        }
        List<Object> ls = c == null ? Collections.emptyList() : c.listeners("treeClick");
        for (Object l : ls) {
            if (l instanceof TreeNodeClickListener) {
                ((TreeNodeClickListener) l).treeNodeClick(e);
            }
        }
    }
}

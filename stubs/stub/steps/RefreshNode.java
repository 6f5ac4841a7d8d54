// Part of the host stand-in, not the host: {"refreshNode": nodeId} expands a node of a tree list's tree: the
// plugin's refreshNode gives the node's children, which are hung under it and printed.
package stub.steps;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;
import stub.Host;
import stub.Step;

public class RefreshNode implements Step {
    @Override
    public void run(Host host, JSONObject step) {
        AbstractTreeListPlugin plugin = (AbstractTreeListPlugin) host.target;
        TreeListModel model = plugin.getTreeModel();
        String nodeId = step.getString("refreshNode");
        RefreshNodeEvent e = new RefreshNodeEvent(model, nodeId);
        plugin.refreshNode(e);
        TreeNode node = model.getRoot().getTreeNode(nodeId, 20);
        if (node != null && e.getChildNodes() != null) {
            node.setChildren(new java.util.ArrayList<>());
            node.addChildren(e.getChildNodes());
        }
        host.view.log("node " + nodeId + " children " + e.getChildNodes());
    }
}

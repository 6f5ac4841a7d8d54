// Stand-in of the host platform's API (kd.bos.*), not the host: a tree control; keeps its nodes and
// click listeners and shows the nodes added.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listen("treeClick", listener);
    }

    public void addTreeNodeQueryListener(kd.bos.form.control.events.TreeNodeQueryListener listener) {
        listen("treeQuery", listener);
    }

    /** Shows the node again with its (new) children. */
    public void updateNode(TreeNode node) {
        if (getView() != null) {
            getView().log("tree " + getKey() + " update " + node);
        }
    }

    public void expand(String nodeId) {
        if (getView() != null) {
            getView().log("tree " + getKey() + " expand " + nodeId);
        }
    }

    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node == null ? null : node.getId();
        if (getView() != null) {
            getView().log("tree " + getKey() + " focus " + treeState.focusNodeId);
        }
    }

    /** Clicks the node as the user would: fires treeNodeClick on the tree's click listeners. */
    public void treeNodeClick(String parentId, Object nodeId) {
        kd.bos.form.control.events.TreeNodeEvent e = new kd.bos.form.control.events.TreeNodeEvent(this, parentId, nodeId);
        for (Object l : new ArrayList<>(listeners("treeClick"))) {
            if (l instanceof TreeNodeClickListener) {
                ((TreeNodeClickListener) l).treeNodeClick(e);
            }
        }
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
        if (getView() != null) {
            getView().log("tree " + getKey() + " node " + node);
        }
    }

    /** The tree's state: the nodes selected (each {"id": nodeId, ...}), set by the runner's "treeSelect" step. */
    public TreeState getTreeState() {
        return treeState;
    }

    public static class TreeState {
        private final List<java.util.Map<String, Object>> selectedNodes = new ArrayList<>();
        private String focusNodeId;

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public List<java.util.Map<String, Object>> getSelectedNodes() {
            return selectedNodes;
        }
    }
}

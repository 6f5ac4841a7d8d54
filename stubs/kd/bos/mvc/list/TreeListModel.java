// Stand-in of the host platform's API (kd.bos.*), not the host: the model of a tree list's tree: the filters its nodes are read with.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class TreeListModel {
    private final List<QFilter> treeFilter = new ArrayList<>();

    private kd.bos.entity.tree.TreeNode root;
    private Object currentNodeId;
    private java.util.function.Consumer<String> refresher;

    /** The tree's root ("全部"), made when first asked for. */
    public kd.bos.entity.tree.TreeNode getRoot() {
        if (root == null) {
            root = new kd.bos.entity.tree.TreeNode("", "8609760E-EF83-4775-A9FF-CCDEC7C0B689", "全部");
        }
        return root;
    }

    /** The node chosen in the tree; the root until another is clicked. */
    public Object getCurrentNodeId() {
        return currentNodeId == null ? getRoot().getId() : currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    /** Who reloads a node's children (the tree list plugin). */
    public void setRefresher(java.util.function.Consumer<String> refresher) {
        this.refresher = refresher;
    }

    public void refreshNode(Object nodeId) {
        if (refresher != null) {
            refresher.accept(String.valueOf(nodeId));
        }
    }

    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }
}

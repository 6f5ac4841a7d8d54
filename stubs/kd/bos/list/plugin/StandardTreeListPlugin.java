// Stand-in of the host platform's API (kd.bos.*), not the host: a tree list plugin; refreshing a node of its
// tree fires refreshNode and hangs the children the plugin gives under that node.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.mvc.list.TreeListModel;

public abstract class StandardTreeListPlugin extends AbstractTreeListPlugin {

    @Override
    public TreeListModel getTreeModel() {
        TreeListModel model = super.getTreeModel();
        model.setRefresher(this::reload);
        return model;
    }

    private void reload(String nodeId) {
        RefreshNodeEvent e = new RefreshNodeEvent(getView(), nodeId);
        refreshNode(e);
        TreeNode node = getTreeModel().getRoot().getTreeNode(nodeId);
        if (node != null && e.getChildNodes() != null && e.getChildNodes() != node.getChildren()) {
            node.setChildren(null);
            node.addChildren(e.getChildNodes());
        }
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    public void treeNodeClick(TreeNodeEvent e) {
    }

    public void treeToolbarClick(EventObject e) {
    }

    public void filterContainerAfterSearchClick(kd.bos.form.events.FilterContainerSearchClickArgs args) {
    }
}

// Stand-in of the host platform's API (kd.bos.*), not the host: the tree of a tree list page; reloading it fires the plugin's
// refreshNode as the host does.
package kd.bos.list;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;

public class ITreeListView {
    private final IFormView view;
    private final AbstractTreeListPlugin plugin;
    private final TreeListModel model = new TreeListModel();

    public ITreeListView(IFormView view, AbstractTreeListPlugin plugin) {
        this.view = view;
        this.plugin = plugin;
    }

    public TreeListModel getTreeModel() {
        return model;
    }

    /**
     * Only logged in this stub; the host reloads that node of the tree on the page.
     */
    public void refreshTreeNode(String nodeId) {
        view.log("tree refreshed at " + nodeId);
    }

    /**
     * Only logged in this stub; the host moves the tree's focus to its root node.
     */
    public void focusRootNode() {
        view.log("tree focus root");
    }

    /** Reloads the tree from its root: the plugin's refreshNode gives the root's children. */
    public void refreshTreeView() {
        RefreshNodeEvent e = new RefreshNodeEvent(model, model.getRoot().getId());
        plugin.refreshNode(e);
        if (e.getChildNodes() != null) {
            model.getRoot().setChildren(new java.util.ArrayList<>());
            model.getRoot().addChildren(e.getChildNodes());
        }
        view.log("tree refreshed, filter " + model.getTreeFilter() + (e.getChildNodes() == null ? "" : ", nodes " + e.getChildNodes()));
    }
}

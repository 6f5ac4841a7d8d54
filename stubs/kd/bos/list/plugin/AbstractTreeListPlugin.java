// Stand-in of the host platform's API (kd.bos.*), not the host: the base of a list plugin with a classification tree.
package kd.bos.list.plugin;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.mvc.list.TreeListModel;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
    private ITreeListView treeListView;

    public ITreeListView getTreeListView() {
        if (treeListView == null) {
            treeListView = new ITreeListView(getView(), this);
        }
        return treeListView;
    }

    public TreeListModel getTreeModel() {
        return getTreeListView().getTreeModel();
    }

    public void refreshNode(RefreshNodeEvent e) {
    }
}

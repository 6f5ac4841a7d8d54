// Part of the host stand-in, not the host: {"treeFilter": nodeId} builds the list filter of a tree list for
// the node (buildTreeListFilter) and prints it with the tree as it stands.
package stub.steps;

import com.alibaba.fastjson.JSONObject;

import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import stub.Host;
import stub.Step;

public class TreeFilter implements Step {
    @Override
    public void run(Host host, JSONObject step) {
        StandardTreeListPlugin plugin = (StandardTreeListPlugin) host.target;
        BuildTreeListFilterEvent e = new BuildTreeListFilterEvent(host.view, step.getString("treeFilter"));
        plugin.buildTreeListFilter(e);
        for (QFilter f : e.getQFilters()) {
            host.view.log("tree filter " + f + (e.isCancel() ? " (node filter cancelled)" : ""));
        }
        host.view.log("tree " + plugin.getTreeModel().getRoot());
    }
}

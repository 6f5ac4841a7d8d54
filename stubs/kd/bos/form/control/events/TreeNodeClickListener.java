// Stand-in of the host platform's API (kd.bos.*), not the host: listens to tree node clicks.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    void treeNodeClick(TreeNodeEvent event);
}

// Stand-in of the host platform's API (kd.bos.*), not the host: asked for a tree node's children when
// the node is expanded.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    void queryTreeNodeChildren(TreeNodeEvent event);
}

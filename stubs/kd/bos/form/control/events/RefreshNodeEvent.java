// Stand-in of the host platform's API (kd.bos.*), not the host: a tree list's tree is about to be reloaded.
package kd.bos.form.control.events;

import java.util.EventObject;

public class RefreshNodeEvent extends EventObject {
    private Object nodeId;
    private java.util.List<kd.bos.entity.tree.TreeNode> childNodes;

    public RefreshNodeEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public java.util.List<kd.bos.entity.tree.TreeNode> getChildNodes() {
        return childNodes;
    }

    public void setChildNodes(java.util.List<kd.bos.entity.tree.TreeNode> childNodes) {
        this.childNodes = childNodes;
    }
}

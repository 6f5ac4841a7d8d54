// Stand-in of the host platform's API (kd.bos.*), not the host: a node a workflow can be rejected back to.
package kd.bos.workflow.engine.dynprocess.freeflow;

public class WFRejectNodesModel {
    private String itemId;
    private String name;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

// Stand-in of the host platform's API (kd.bos.*), not the host: how an entity's field tree is built.
package kd.bos.metadata.treebuilder;

public class PropTreeBuildOption {
    private boolean onlyPhysicsField;

    public void setOnlyPhysicsField(boolean onlyPhysicsField) {
        this.onlyPhysicsField = onlyPhysicsField;
    }
}

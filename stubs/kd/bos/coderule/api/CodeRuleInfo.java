// Stand-in of the host platform's API (kd.bos.*), not the host: a code rule set up for an entity.
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final Object id;
    private final String bizObjectId;

    public CodeRuleInfo(Object id, String bizObjectId) {
        this.id = id;
        this.bizObjectId = bizObjectId;
    }

    public Object getId() {
        return id;
    }

    public String getBizObjectId() {
        return bizObjectId;
    }
}

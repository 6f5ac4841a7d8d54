// Stand-in of the host platform's API (kd.bos.*), not the host: which bills need a signature and how the
// request to sign them went.
package kd.bos.servicehelper.ca;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperationResult;

public class SignCommandResult {
    private final List<Object> needPkIds = new ArrayList<>();
    private final List<Object> notNeedPkIds = new ArrayList<>();
    private OperationResult operationResult = new OperationResult();

    public List<Object> getNeedPkIds() {
        return needPkIds;
    }

    public List<Object> getNotNeedPkIds() {
        return notNeedPkIds;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    @Override
    public String toString() {
        return "need " + needPkIds + ", not need " + notNeedPkIds + ", " + operationResult;
    }
}

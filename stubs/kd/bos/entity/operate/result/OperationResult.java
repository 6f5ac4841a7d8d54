// Stand-in of the host platform's API (kd.bos.*), not the host: what an operation did.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    private String clearText;

    public void setClearText(String clearText) {
        this.clearText = clearText;
    }

    /** The operation's error and validation messages: its message when it failed, else none. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> infos = new ArrayList<>();
        if (!success && message != null) {
            String m = message;
            infos.add(() -> m);
        }
        return infos;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    @Override
    public String toString() {
        return (success ? "success" : "failure") + (message == null ? "" : " " + message) + " " + successPkIds;
    }
}

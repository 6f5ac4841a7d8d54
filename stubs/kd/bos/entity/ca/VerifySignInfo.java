// Stand-in of the host platform's API (kd.bos.*), not the host: the outcome of checking a bill's signature.
package kd.bos.entity.ca;

public class VerifySignInfo {
    private boolean success;
    private String message;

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

    @Override
    public String toString() {
        return "VerifySignInfo{" + success + (message == null ? "" : ", " + message) + "}";
    }
}

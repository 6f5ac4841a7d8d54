// Stand-in of the host platform's API (kd.bos.*), not the host: what a client-side method returned.
package kd.bos.form;

import java.util.Map;

public class ClientMethodResult {
    private Boolean success;
    private Map result;

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public Map getResult() {
        return result;
    }
}

// Stand-in of the host platform's API (kd.bos.*), not the host: the client's answer to a signing request.
package kd.bos.form;

public class SignCallbackEvent {
    private final ClientMethodResult result;
    private final String clearText;

    public SignCallbackEvent(ClientMethodResult result, String clearText) {
        this.result = result;
        this.clearText = clearText;
    }

    public ClientMethodResult getResult() {
        return result;
    }

    public String getClearText() {
        return clearText;
    }
}

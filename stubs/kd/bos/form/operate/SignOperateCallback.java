// Stand-in of the host platform's API (kd.bos.*), not the host: an e-signature the page asks for; the host calls signCallback on the listener when it is done.
package kd.bos.form.operate;

import kd.bos.form.ClientCallback;
import kd.bos.form.IFormView;
import kd.bos.form.SignCallbackLisenter;

public class SignOperateCallback {
    private final IFormView view;
    private final SignCallbackLisenter listener;
    private final String key;

    public SignOperateCallback(IFormView view, SignCallbackLisenter listener, Object args,
            ClientCallback.SignClientType type, String key) {
        this.view = view;
        this.listener = listener;
        this.key = key;
    }

    private kd.bos.dataentity.OperateOption option;

    public void setOption(kd.bos.dataentity.OperateOption option) {
        this.option = option;
    }

    /**
     * Asks the client to sign the given clear text. The scenario's reply "SignService.sign"
     * ({"success": false, "message": m}) refuses; none given: the request is sent and the result comes back as given.
     */
    public kd.bos.entity.operate.result.OperationResult sign(kd.bos.entity.operate.result.OperationResult opResult, boolean clearPin) {
        java.util.Map<String, Object> reply = stub.Host.reply("SignService.sign", new Object[] {key, clearPin});
        if (reply != null && Boolean.FALSE.equals(reply.get("success"))) {
            opResult.setSuccess(false);
            opResult.setMessage((String) reply.get("message"));
        }
        return opResult;
    }
}

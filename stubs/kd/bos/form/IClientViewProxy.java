// Stand-in of the host platform's API (kd.bos.*), not the host: the channel of actions sent to the client; the stand-in logs each action on its form.
package kd.bos.form;

import kd.bos.form.IFormView;

public class IClientViewProxy {
    private final IFormView view;

    public IClientViewProxy(IFormView view) {
        this.view = view;
    }

    public void addAction(String action, Object arg) {
        view.log("client action " + action + " " + stub.Show.text(arg));
    }

    public void invokeControlMethod(String key, String method, Object... args) {
        view.log("client " + key + "." + method + " " + stub.Show.text(args));
    }

    public void addAction(String action, Object arg, String callBack) {
        view.log("client action " + action + " " + stub.Show.text(arg) + " then " + callBack);
    }
}

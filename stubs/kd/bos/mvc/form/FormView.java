// Stand-in of the host platform's API (kd.bos.*), not the host: what a form's view offers beyond IFormView: the app of a page and the client channel.
package kd.bos.mvc.form;

// IFormView (the stand-in's one view class) implements it.
import kd.bos.form.IClientViewProxy;

public interface FormView {
    String getServiceAppId(String pageId);

    IClientViewProxy getClientProxy();
}

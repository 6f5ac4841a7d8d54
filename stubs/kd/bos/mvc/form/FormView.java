// Stand-in of the host platform's API (kd.bos.*), not the host: what a form's view offers beyond IFormView: the app of a page and the client channel.
// IFormView (the stand-in's one view class) implements it.
package kd.bos.mvc.form;

import kd.bos.form.IClientViewProxy;

public interface FormView {
    String getServiceAppId(String pageId);

    IClientViewProxy getClientProxy();
}

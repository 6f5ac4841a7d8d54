// Stand-in of the host platform's API (kd.bos.*), not the host: an iframe on a form: its source URL and the messages posted into it.
package kd.bos.form.control;

import kd.bos.entity.IFrameMessage;

public class IFrame extends Control {
    private String src;

    public void setSrc(String src) {
        this.src = src;
        view.log("iframe " + key + " src " + src);
    }

    public void postMessage(IFrameMessage msg) {
        view.log("iframe " + key + " post " + msg);
    }
}

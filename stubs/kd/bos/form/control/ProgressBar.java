// Stand-in of the host platform's API (kd.bos.*), not the host: a progress bar; once started the client ticks it and each tick
// fires onProgress (the runner's "progress" step).
package kd.bos.form.control;

import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    public void addProgressListener(ProgresssListener l) {
        listen("progress", l);
    }

    public void start() {
        view.log("progress " + key + " started");
    }
}

// Stand-in of the host platform's API (kd.bos.*), not the host: listens to a progress bar's ticks.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent e);
}

// Stand-in of the host platform's API (kd.bos.*), not the host: a split container: hidePanel folds (true) or shows (false) one side.
package kd.bos.form.control;

public class SplitContainer extends Control {
    public void hidePanel(SplitDirection direction, boolean hide) {
        view.log("split " + key + " " + direction + " hidden " + hide);
    }
}

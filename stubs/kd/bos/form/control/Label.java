// Stand-in of the host platform's API (kd.bos.*), not the host: a label on a form.
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
        view.log("label " + key + " = " + text);
    }
}

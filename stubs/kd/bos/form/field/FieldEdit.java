// Stand-in of the host platform's API (kd.bos.*), not the host: a field's editor on a form: whether input is required.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private boolean mustInput;

    /** The key of the field the editor shows (the editor's own key). */
    public String getFieldKey() {
        return getKey();
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
        if (view != null) {
            view.log("must input " + key + " " + mustInput);
        }
    }
}

// Stand-in of the host platform's API (kd.bos.*), not the host: a text field whose button can be clicked.
package kd.bos.form.field;

import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {
    public void addButtonClickListener(ClickListener l) {
        listen("click", l);
    }
}

// Stand-in of the host platform's API (kd.bos.*), not the host: a basedata field's quick-add form about
// to open, with the parameters it opens with.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class BeforeQuickAddNewEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final FormShowParameter showParameter = new FormShowParameter();

    public BeforeQuickAddNewEvent(Object source) {
        super(source);
    }

    public FormShowParameter getShowParameter() {
        return showParameter;
    }
}

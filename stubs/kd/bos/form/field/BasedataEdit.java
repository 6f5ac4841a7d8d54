// Stand-in of the host platform's API (kd.bos.*), not the host: a basedata field's editor with its F7 listeners.
package kd.bos.form.field;

import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    public void addBeforeF7SelectListener(BeforeF7SelectListener l) {
        listen("f7", l);
    }

    public void addBeforeF7ViewDetailListener(kd.bos.form.field.events.BeforeF7ViewDetailListener l) {
        listen("f7View", l);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener l) {
        listen("afterF7", l);
    }

    public void addBeforeQuickAddNewListener(kd.bos.form.field.events.BeforeQuickAddNewListener l) {
        listen("quickAdd", l);
    }
}

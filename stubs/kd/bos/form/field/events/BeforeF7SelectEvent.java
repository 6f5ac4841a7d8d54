// Stand-in of the host platform's API (kd.bos.*), not the host: a basedata F7 list about to open: the field and the filters the plugin adds to the list.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
    private final IDataEntityProperty property;
    private final List<QFilter> customQFilters = new ArrayList<>();

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property) {
        super(source);
        this.property = property;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    private kd.bos.list.ListShowParameter formShowParameter;

    /** The F7 list page about to open. */
    public kd.bos.form.FormShowParameter getFormShowParameter() {
        if (formShowParameter == null) {
            formShowParameter = new kd.bos.list.ListShowParameter();
        }
        return formShowParameter;
    }
    private boolean cancel;
    private String sourceMethod = "click";

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** How the F7 was started: "click" on the button, or "setItemByNumber" by typing a number. */
    public String getSourceMethod() {
        return sourceMethod;
    }

    public void setSourceMethod(String sourceMethod) {
        this.sourceMethod = sourceMethod;
    }
}

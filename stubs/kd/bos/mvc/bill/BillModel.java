// Stand-in of the host platform's API (kd.bos.*), not the host: a bill form's data model, with the primary
// key the current (imported) row gets.
package kd.bos.mvc.bill;

import kd.bos.form.IFormView;

public class BillModel extends kd.bos.entity.datamodel.AbstractFormDataModel {
    private Object pkValue;

    public BillModel(IFormView view, String entity) {
        super(view, entity);
    }

    public Object getPKValue() {
        return pkValue;
    }

    public void setPKValue(Object pkValue) {
        this.pkValue = pkValue;
    }
}

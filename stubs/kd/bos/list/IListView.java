// Stand-in of the host platform's API (kd.bos.*), not the host: a list on the screen; the rows the
// user selected are set by the runner's "select" step.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class IListView extends IFormView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public IListView(FormShowParameter parameter) {
        super(parameter);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The main organisations (the entity's main org field) of the selected rows, in selection order. */
    public java.util.List<Long> getSelectedMainOrgIds() {
        java.util.List<Long> orgIds = new java.util.ArrayList<>();
        String mainOrg = new kd.bos.entity.MainEntityType(getEntityId()).getMainOrg();
        if (mainOrg != null) {
            for (kd.bos.entity.datamodel.ListSelectedRow row : selectedRows) {
                kd.bos.dataentity.entity.DynamicObject o = kd.bos.servicehelper.QueryServiceHelper.queryOne(getEntityId(),
                        mainOrg, new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("id", "=", row.getPrimaryKeyValue())});
                if (o != null && !orgIds.contains(o.getLong(mainOrg))) {
                    orgIds.add(o.getLong(mainOrg));
                }
            }
        }
        return orgIds;
    }

    /**
     * Only logged in this stub; the host reloads the list's rows on the page.
     */
    public void refresh() {
        log("refresh");
    }
}

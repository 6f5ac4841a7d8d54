// Stand-in of the host platform's API (kd.bos.*), not the host: a list control, naming the entity it lists.
package kd.bos.list;

import kd.bos.form.control.Control;

public class BillList extends Control {
    private String entityId;
    private String billFormId;
    private String orderBy;
    private int pageRow = 20;
    private final java.util.List<Control> items = new java.util.ArrayList<>();
    private kd.bos.form.events.BeforeCreateListColumnsArgs beforeCreateListColumnsArgs;

    /** The rows selected on the list page (the runner's "select" step). */
    public kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows() {
        return ((IListView) view).getSelectedRows();
    }

    /** The row the cursor is on: the first selected row, or null. */
    public kd.bos.entity.datamodel.ListSelectedRow getCurrentSelectedRowInfo() {
        return getSelectedRows().isEmpty() ? null : getSelectedRows().get(0);
    }

    public void clearSelection() {
        getSelectedRows().clear();
    }

    public void refresh() {
        view.log("refresh " + key);
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
        view.log(key + " lists " + billFormId);
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public int getPageRow() {
        return pageRow;
    }

    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
    }

    public java.util.List<Control> getItems() {
        return items;
    }

    public void setBeforeCreateListColumnsArgs(kd.bos.form.events.BeforeCreateListColumnsArgs args) {
        this.beforeCreateListColumnsArgs = args;
    }

    /** The filters the grid queries with: the list plugins' setFilter, as the host fires it before a query. */
    public ListFilterParameter generalFilterParameter() {
        kd.bos.form.events.SetFilterEvent e = new kd.bos.form.events.SetFilterEvent(this);
        for (kd.bos.form.plugin.AbstractFormPlugin p : view.getPlugins()) {
            if (p instanceof kd.bos.list.plugin.AbstractListPlugin) {
                ((kd.bos.list.plugin.AbstractListPlugin) p).setFilter(e);
            }
        }
        ListFilterParameter parameter = new ListFilterParameter();
        parameter.setQFilters(e.getQFilters());
        return parameter;
    }

    /** Listeners called with each page of rows before the grid shows it. */
    public final java.util.List<kd.bos.list.events.BeforePackageDataListener> packageDataListeners = new java.util.ArrayList<>();

    public void addBeforePackageDataListener(kd.bos.list.events.BeforePackageDataListener l) {
        packageDataListeners.add(l);
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}

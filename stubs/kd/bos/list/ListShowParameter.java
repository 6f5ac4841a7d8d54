// Stand-in of the host platform's API (kd.bos.*), not the host: what a list (or an F7 list) page is opened with.
package kd.bos.list;

import java.util.Arrays;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect = true;
    private boolean showTitle = true;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private Object[] selectedRows;
    private final ListFilterParameter treeFilterParameter = new ListFilterParameter();
    private int f7Style;

    /** The entity the list shows; a list opened on an entity's form id shows that entity. */
    public String getBillFormId() {
        return billFormId == null ? getFormId() : billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    /** The filters of the list's tree (a tree list's left-hand classification). */
    public ListFilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }

    public void setF7Style(int f7Style) {
        this.f7Style = f7Style;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    @Override
    public String toString() {
        return super.toString() + " list " + billFormId + " filter " + listFilterParameter
                + (selectedRows == null ? "" : " selected " + Arrays.toString(selectedRows))
                + (treeFilterParameter.getQFilters().isEmpty() ? "" : " tree " + treeFilterParameter) + (f7Style == 0 ? "" : " f7style " + f7Style);
    }
}

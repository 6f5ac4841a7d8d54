// Stand-in of the host platform's API (kd.bos.*), not the host: a field column of a list: its field, visibility (0 = hidden)
// and whether its text is a hyperlink.
package kd.bos.list;

import kd.bos.form.control.Control;

public class ListColumn extends Control implements IListColumn {
    private String listFieldKey;
    private int visible = 11;
    private boolean hyperlink;

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    @Override
    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }

    public int getVisible() {
        return visible;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    @Override
    public String toString() {
        return listFieldKey + (visible == 0 ? " hidden" : "") + (hyperlink ? " link" : "");
    }
}

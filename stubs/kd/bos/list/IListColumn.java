// Stand-in of the host platform's API (kd.bos.*), not the host: a column of a list.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    void setListFieldKey(String key);

    void setVisible(int visible);
}

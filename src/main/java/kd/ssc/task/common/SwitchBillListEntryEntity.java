/*
 * Rewrites list-column keys and filter field names so that fields belonging to an entry are
 * addressed through that entry's key after the list changes data source. The setters supply the
 * entry map, the columns and three filter lists first. switchAction then edits those shared column
 * objects in place.
 */
package kd.ssc.task.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.filter.FilterColumn;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;

/**
 * 列表切换数据来源（任务表/任务历史表）时，把分录字段的列表列和过滤字段指向新来源的分录
 */
public class SwitchBillListEntryEntity {

    private String entityName;
    /** 分录标识 -> 分录字段 */
    private Map<String, List<String>> entryFileds;
    /**
     * Holds the fast, common and scheme filter columns merged into one list. The list is final and
     * is refilled on every setFilterColumns call.
     */
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private List<IListColumn> listColumns = new ArrayList<>();

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setEntryFileds(Map<String, List<String>> entryFileds) {
        this.entryFileds = entryFileds;
    }

    public void setFilterColumns(List<FilterColumn> fastFilterColumns, List<FilterColumn> commonFilterColumns,
                                 List<FilterColumn> schemeFilterColumns) {
        // Cleared first so repeated calls do not keep columns passed earlier.
        filterColumns.clear();
        filterColumns.addAll(fastFilterColumns);
        filterColumns.addAll(commonFilterColumns);
        filterColumns.addAll(schemeFilterColumns);
    }

    public void setListColumns(List<IListColumn> listColumns) {
        this.listColumns = listColumns;
    }

    /**
     * 列表已切换到 entityName 时，分录字段（如 costdept.name）改为该来源下的分录路径（billinfoentry.costdept.name），
     * 过滤字段同样处理
     */
    public void switchAction(BillList billList) {
        // setEntryFileds must be called before this; a null map fails at this loop.
        for (Map.Entry<String, List<String>> entry : entryFileds.entrySet()) {
            String prefix = entry.getKey() + ".";
            for (IListColumn column : listColumns) {
                String key = column.getListFieldKey();
                // A key is prefixed only when its first dotted segment is one of the entry's
                // fields and it does not already start with the prefix. For example, entry
                // billinfoentry with field costdept turns costdept.name into
                // billinfoentry.costdept.name, and a second run leaves it unchanged.
                if (key != null && !key.startsWith(prefix) && entry.getValue().contains(key.split("\\.")[0])) {
                    column.setListFieldKey(prefix + key);
                }
            }
            for (FilterColumn column : filterColumns) {
                String key = column.getFieldName();
                // Filter names follow the same rule as list keys. A name without a dot is compared
                // as a whole.
                if (key != null && !key.startsWith(prefix) && entry.getValue().contains(key.split("\\.")[0])) {
                    column.setFieldName(prefix + key);
                }
            }
        }
    }
}

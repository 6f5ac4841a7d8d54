/*
 * Deletes the selected rows of an entry grid from the data model, or shows a tip instead when
 * there is no usable selection.
 */
package kd.ssc.task.common;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;

/**
 * 界面操作的公共处理
 */
public class OperationUtil {

    /** 删除分录中选中的行；没有选中行时提示 */
    public static void deleteEntry(String entryKey, IDataModel model, IFormView view) {
        AbstractGrid grid = view.getControl(entryKey);
        int[] rows = grid.getSelectRows();
        // Only the first selected index is checked against the entry's row count. An empty
        // selection or an index of -1 shows the tip and deletes nothing.
        if (rows == null || rows.length == 0 || rows[0] < 0 || rows[0] >= model.getEntryRowCount(entryKey)) {
            view.showTipNotification(ResManager.loadKDString("请选择要删除的行。", "OperationUtil_0", "ssc-task-formplugin"));
            return;
        }
        // Sorts a copy, so the array returned by the grid is not reordered.
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        // Deletes from the highest index down so earlier deletions do not shift rows still to be
        // deleted. For example, selection {3,1} removes row 3 first, then row 1.
        for (int i = sorted.length - 1; i >= 0; i--) {
            model.deleteEntryRow(entryKey, sorted[i]);
        }
    }
}

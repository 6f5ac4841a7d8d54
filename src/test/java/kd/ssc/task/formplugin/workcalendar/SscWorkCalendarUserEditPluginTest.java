/*
 * Tests the employee work-calendar form, where a card entry lists users and the selected user's
 * day has leave rows (offtimeentryentity) and overtime rows (overtimeentryentity). Start and end
 * times are held in seconds since midnight. saved() adds a morning leave row and an overtime row,
 * then saves. Later tests reuse it to check the stored rows, switching users, reloading after
 * batch setting, validation of unfinished rows, whole-day leave, and syncing the day to the user's
 * other groups. employeeRows from the base test prints the stored rows that the assertions
 * compare.
 */
package kd.ssc.task.formplugin.workcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.ssc.cache.SscDistributeCache;
import stub.Host;

public class SscWorkCalendarUserEditPluginTest {

    private static Host employee() {
        return SscWorkCalendarBasePluginTest.open("UserEditPlugin", "ssc_workcalendar_employee", "");
    }

    /** Ann's morning off and 18:00-20:00 overtime today, saved. */
    private static Host saved() {
        // newentryam adds the morning leave row, stored as 09:00-12:00, which wf35 reads back as
        // 32400-43200 seconds.
        Host h = employee().step("{'operation':'newentryam'}");
        h.view.getModel().createNewEntryRow("overtimeentryentity");
        // 64800 / 3600 = 18 and 72000 / 3600 = 20, the 18:00-20:00 overtime seen in the stored
        // rows.
        return h.step("{'set':'overtimestart','value':64800,'row':0}").step("{'set':'overtimeend','value':72000,'row':0}")
                .step("{'operation':'donothing_save'}");
    }

    @Test
    public void wf12_employeeDaySaved() {
        Host h = saved();
        assertTrue(SscWorkCalendarBasePluginTest.last(h).contains("success: 保存成功。"));
        // The leave row and the overtime row differ in the fourth column, 2 against 3, and both
        // belong to group 3001.
        assertEquals("  [5, 3001, 1, 2, 09:00, 12:00]\n  [5, 3001, 1, 3, 18:00, 20:00]", SscWorkCalendarBasePluginTest.employeeRows(h));
        h = employee();
        // Once the distributed cache holds the sync marker for centre 1001, a further save is
        // refused with the sync-in-progress tip.
        SscDistributeCache.put("work_calendar_sync_other_group", "1001");
        assertTrue(SscWorkCalendarBasePluginTest.last(h.step("{'operation':'donothing_save'}")).contains("tip: 当前共享中心有正在进行"));
    }

    @Test
    public void wf33_noPermittedCentreCancelled() {
        // Like the group form: user 7 and one centre row only, so opening is cancelled.
        Host h = Host.start("{'plugin':'kd.ssc.task.formplugin.workcalendar.SscWorkCalendarUserEditPlugin','form':'ssc_workcalendar_employee',"
                + "'user':7,'rows':{'bos_org':[{'id':1001,'isscc':'1'}]}}");
        assertTrue(h.text().contains("open cancelled:"));
    }

    @Test
    public void wf34_firstRowSelected() {
        assertTrue(employee().text().contains("select cardentry row 0"));
    }

    @Test
    public void wf35_rowShowsUsersDay() {
        // Card row 1 shows a user with no leave. Back on row 0, the saved leave and overtime of
        // the first user are shown again.
        Host h = saved().step("{'rowClick':'cardentry','row':1}");
        assertEquals(0, h.view.getModel().getEntryEntity("offtimeentryentity").size());
        h.step("{'rowClick':'cardentry','row':0}");
        DynamicObjectCollection off = h.view.getModel().getEntryEntity("offtimeentryentity");
        assertEquals("32400-43200", off.get(0).get("offtimestart") + "-" + off.get(0).get("offtimeend"));
        assertEquals(1, h.view.getModel().getEntryEntity("overtimeentryentity").size());
    }

    @Test
    public void wf36_batchSettingOpened() {
        assertTrue(employee().step("{'operation':'donothing_batchset'}").text().contains("show form user_workcalendarsetting"));
    }

    @Test
    public void wf37_batchSettingClosedReloadsUser() {
        Host h = saved();
        // The leave rows are cleared on screen only; closing the batch setting with refreshData
        // reloads the stored row.
        h.view.getModel().deleteEntryData("offtimeentryentity");
        h.step("{'closed':'bar_batchset','data':'refreshData'}");
        assertEquals(1, h.view.getModel().getEntryEntity("offtimeentryentity").size());
    }

    @Test
    public void wf38_unfinishedRowsTipped() {
        Host h = employee();
        // an earlier row left unset (-1), then the row the operation adds
        h.view.getModel().createNewEntryRow("offtimeentryentity");
        h.view.getModel().createNewEntryRow("offtimeentryentity");
        h.step("{'set':'offtimestart','value':-1,'row':0}").step("{'set':'offtimeend','value':-1,'row':0}");
        // While the earlier row holds -1 in both times, newentryofftime is refused with a tip.
        assertTrue(SscWorkCalendarBasePluginTest.last(h.step("{'operation':'newentryofftime'}")).contains("tip:"));
        // the row added is labelled
        h.step("{'fire':'afterAddRow','event':{'entryProp':{'name':'offtimeentryentity'},'insertRow':1}}");
        // Handling afterAddRow for row 1 writes a label starting with the time prefix into
        // textfield1.
        assertTrue(h.text(), SscWorkCalendarBasePluginTest.last(h).contains("value textfield1 = 时间:"));
    }

    @Test
    public void wf39_wholeDayLeaveRows() {
        // After the morning row, newentryallday adds a second leave row of 46800-64800, i.e.
        // 13:00-18:00, giving two rows in all.
        Host h = employee().step("{'operation':'newentryam'}").step("{'operation':'newentryallday'}");
        DynamicObjectCollection off = h.view.getModel().getEntryEntity("offtimeentryentity");
        assertEquals(2, off.size());
        assertEquals("46800-64800", off.get(1).get("offtimestart") + "-" + off.get(1).get("offtimeend"));
    }

    @Test
    public void wf40_daySyncedToOtherGroups() {
        // After confirmSyncOtherGroup, the saved day is copied to the user's other group 3003, so
        // each stored row appears for both groups.
        Host h = saved().step("{'operation':'syncothergroup'}").step("{'confirm':'confirmSyncOtherGroup'}");
        assertTrue(SscWorkCalendarBasePluginTest.last(h).contains("success: 同步成功。"));
        assertEquals("  [5, 3001, 1, 2, 09:00, 12:00]\n  [5, 3001, 1, 3, 18:00, 20:00]\n"
                + "  [5, 3003, 1, 2, 09:00, 12:00]\n  [5, 3003, 1, 3, 18:00, 20:00]", SscWorkCalendarBasePluginTest.employeeRows(h));
        // unsaved rows on the screen stop the sync
        h.view.getModel().createNewEntryRow("offtimeentryentity");
        // 50400-54000 is 14:00-15:00. It sits on a new row that was never saved, and that is what
        // blocks the next sync.
        h.step("{'set':'offtimestart','value':50400,'row':1}").step("{'set':'offtimeend','value':54000,'row':1}");
        assertTrue(SscWorkCalendarBasePluginTest.last(h.step("{'operation':'syncothergroup'}")).contains("tip: 请先保存"));
    }
}

/*
 * Drives the group work-calendar edit form with scripted JSON steps and checks the host's printed
 * log or the stored calendar rows. Each test opens a fresh form through the shared base-test
 * helper, then applies field sets, operations or close events. The expected strings rely on the
 * helper presetting centre 1001 and group 3001.
 */
package kd.ssc.task.formplugin.workcalendar;

import static kd.ssc.task.formplugin.workcalendar.SscWorkCalendarBasePluginTest.TODAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Host;

public class SscWorkCalendarGroupEditPluginTest {

    /**
     * Passes no extra parameters, so the helper's default centre, group and creator apply to every
     * test here.
     */
    private static Host group() {
        return SscWorkCalendarBasePluginTest.open("GroupEditPlugin", "ssc_workcalendar_group", "");
    }

    @Test
    public void wf11_groupDaySaved() {
        // Marking today a rest day and saving must store a level-2 entry for group 3001 with date
        // type 2, the code the rest day takes in both the log and the table.
        Host h = group().step("{'set':'restdate','value':true}").step("{'operation':'donothing_save'}");
        assertTrue(SscWorkCalendarBasePluginTest.last(h).contains("success: 保存成功。"));
        assertTrue(SscWorkCalendarBasePluginTest.last(h).contains("days [{date=" + TODAY + ", datetype=2}"));
        assertEquals("[3001, 2, 2]", SscWorkCalendarBasePluginTest.rows(h, "select FUSERGROUPID, FLEVEL, FDATETYPE from t_tk_workcalendarentry"
                + " where FLEVEL = '2'").trim());
    }

    @Test
    public void wf13_noPermittedCentreCancelled() {
        // Starts without the shared helper: user 7 and a single centre row with isscc '1', no
        // other data, so opening is expected to be cancelled with the no-menu-permission message.
        Host h = Host.start("{'plugin':'kd.ssc.task.formplugin.workcalendar.SscWorkCalendarGroupEditPlugin','form':'ssc_workcalendar_group',"
                + "'user':7,'rows':{'bos_org':[{'id':1001,'isscc':'1'}]}}");
        assertTrue(h.text().contains("open cancelled: 无当前菜单权限。"));
    }

    @Test
    public void wf14_batchSettingOpened() {
        assertTrue(group().step("{'operation':'donothing_batchset'}").text().contains(
                "show form group_workcalendarsetting {formId=group_workcalendarsetting, ssccenterid=1001, groupId=3001, creatorid=1} Modal"));
    }

    @Test
    public void wf15_multiplexOpened() {
        assertTrue(group().step("{'operation':'multiplex'}").text().contains("show form ssc_calendar_multiplex"));
    }

    @Test
    public void wf16_batchSettingClosedReloads() {
        // A bar_batchset close carrying refreshData reloads the calendar control. Any other
        // payload leaves nothing after the echoed step, which the second assertion pins as the
        // whole last log entry.
        String t = SscWorkCalendarBasePluginTest.last(group().step("{'closed':'bar_batchset','data':'refreshData'}"));
        assertTrue(t.contains("calendar workcalendarap") && t.contains("value workdate = true"));
        assertEquals("> {\"closed\":\"bar_batchset\",\"data\":\"other\"}",
                SscWorkCalendarBasePluginTest.last(group().step("{'closed':'bar_batchset','data':'other'}")).trim());
    }
}

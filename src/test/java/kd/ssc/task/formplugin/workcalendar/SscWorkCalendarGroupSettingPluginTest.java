/*
 * Tests the group batch-setting form, opened with group 3001 and centre 1001 passed as show
 * parameters. open() gives the bare form, and filled() builds a complete, valid setting on top of
 * it. Tests then check the preset group and its picker filter, date and weekday-flag validation,
 * the confirm-then-save path that writes day and time rows, and the unsaved-close prompt. All
 * dates are relative to the current day, so expectations move with the calendar but stay
 * consistent with one another.
 */
package kd.ssc.task.formplugin.workcalendar;

import static kd.ssc.task.formplugin.workcalendar.SscWorkCalendarBasePluginTest.TODAY;
import static kd.ssc.task.formplugin.workcalendar.SscWorkCalendarBasePluginTest.TOMORROW;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;

import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mq.MQFactory;
import stub.Host;

public class SscWorkCalendarGroupSettingPluginTest {

    /** Tomorrow's weekday as the form's flag names it, e.g. "wed". */
    private static final String DAY = LocalDate.now().plusDays(1).getDayOfWeek().name().substring(0, 3).toLowerCase();

    private static Host open() {
        // The params fragment is spliced into the helper's start JSON, so it must begin with a
        // comma.
        return SscWorkCalendarBasePluginTest.open("GroupSettingPlugin", "group_workcalendarsetting", ",'params':{'groupId':'3001','ssccenterid':'1001'}");
    }

    /** G1 from today to tomorrow, 08:30-11:30 and 13:30-17:30, tomorrow's weekday a rest day. */
    private static Host filled() {
        // Times are seconds since midnight: 30600 / 3600 = 8.5, i.e. 08:30; likewise 41400 is
        // 11:30, 48600 is 13:30 and 63000 is 17:30, the values read back in wf21.
        return open().step("{'setDate':'startworkdate','value':'" + TODAY + "'}").step("{'setDate':'endworkdate','value':'" + TOMORROW + "'}")
                .step("{'set':'morning_starttime','value':30600}").step("{'set':'morning_endtime','value':41400}")
                .step("{'set':'afternoon_starttime','value':48600}").step("{'set':'afternoon_endtime','value':63000}")
                .step("{'set':'is" + DAY + "rest','value':true}");
    }

    @Test
    public void wf17_groupPreset() {
        assertTrue(open().text().contains("value usergroup = [{fbasedataid=3001(G1), fbasedataid_id=3001}]"));
    }

    @Test
    public void wf18_groupPickerLimitedToCentre() {
        String t = open().step("{'f7':'usergroup'}").text();
        assertTrue(t, t.contains("f7 usergroup:") && t.contains("sscId=1001") && t.contains("groupOwnCtl=false"));
    }

    @Test
    public void wf19_datesChecked() {
        // A start date of yesterday must be refused with the start-date tip, whatever the end
        // date.
        assertTrue(SscWorkCalendarBasePluginTest.last(open().step("{'setDate':'startworkdate','value':'" + LocalDate.now().minusDays(1) + "'}")
                .step("{'setDate':'endworkdate','value':'" + TODAY + "'}")).contains("tip: 开始日期应大于等于当前日期。"));
        // An end date two days ahead is expected to fall on days the centre calendar has not set,
        // so an error is shown and the end date is cleared back to null.
        String t = SscWorkCalendarBasePluginTest.last(open().step("{'setDate':'startworkdate','value':'" + TODAY + "'}")
                .step("{'setDate':'endworkdate','value':'" + LocalDate.now().plusDays(2) + "'}"));
        assertTrue(t, t.contains("error: 当前选择的日期在共享中心工作日历中未设置") && t.contains("value endworkdate = null"));
        // After a valid fill the page cache holds a saveFlag entry, the marker the unsaved-close
        // prompt in wf22 depends on.
        assertTrue(filled().view.getPageCache().get("saveFlag") != null);
    }

    @Test
    public void wf20_weekdayConflictsTipped() {
        // A rest day and a half-day on the same weekday conflict, and so do the morning and
        // afternoon half-day flags of one weekday; each conflict gives its own tip.
        String t = SscWorkCalendarBasePluginTest.last(open().step("{'set':'ismonrest','value':true}").step("{'set':'ishalfmonrestam','value':true}"));
        assertTrue(t.contains("tip: 固定休息日和半天工作日不能勾选同一天。"));
        t = SscWorkCalendarBasePluginTest.last(open().step("{'set':'ishalfmonrestam','value':true}").step("{'set':'ishalfmonrestpm','value':true}"));
        assertTrue(t.contains("tip: “半工作日”不能同时勾选上午和下午。"));
    }

    @Test
    public void wf21_groupDaysWritten() {
        MQFactory.PUBLISHED.clear();
        Host h = filled();
        // A parent view is attached because the save's success message is posted to the parent,
        // and its log is read below.
        IFormView parent = new IFormView(new FormShowParameter());
        h.view.setParentView(parent);
        // The confirm operation only asks; the rows are written when the confirmBatchSetting
        // answer arrives.
        h.step("{'operation':'confirm'}").step("{'confirm':'confirmBatchSetting'}");
        assertTrue(h.text().contains("confirm confirmBatchSetting: 对“G1”设置工作日历后无法恢复，确定设置吗？"));
        assertTrue(parent.log.contains("success: 保存成功。"));
        // Two rows ordered by date: today as a workday (type 1), and tomorrow as a rest day (type
        // 2) because its weekday flag was set. Both keep the entered morning and afternoon times.
        assertEquals("  [3001, 1, 08:30, 11:30, 13:30, 17:30]\n  [3001, 2, 08:30, 11:30, 13:30, 17:30]", SscWorkCalendarBasePluginTest.rows(h,
                "select e.FUSERGROUPID, e.FDATETYPE, t.FBEGINTIMEAM, t.FENDTIMEAM, t.FBEGINTIMEPM, t.FENDTIMEPM from t_tk_workcalendarentry e"
                        + " join t_tk_workcalendartimentry t on t.FENTRYID = e.FENTRYID where e.FLEVEL = '2' order by e.FDATE"));
        // PUBLISHED was cleared at the start, so this counts exactly one queue message for the
        // save.
        assertEquals(1, MQFactory.PUBLISHED.get("kd.ssc.task.ssc_workcalendar_queue").size());
    }

    @Test
    public void wf22_unsavedCloseConfirmed() {
        // With changes still unsaved, closing asks for exit confirmation, and answering exit
        // closes the form.
        Host h = filled().step("{'beforeClosed':true}");
        assertTrue(SscWorkCalendarBasePluginTest.last(h).contains("confirm exit: 检测到您有更改内容"));
        assertTrue(SscWorkCalendarBasePluginTest.last(h.step("{'confirm':'exit'}")).contains("close"));
    }
}

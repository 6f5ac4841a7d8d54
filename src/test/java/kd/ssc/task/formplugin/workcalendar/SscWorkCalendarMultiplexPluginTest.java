/*
 * Tests the copy form that reuses one group's calendar days for other groups of the same centre.
 * open() seeds group 3001 with its own rest day today, plus one time row, before the form starts.
 * Tests then check the preset source group, the picker filters, date and group validation, the
 * confirm prompt and its log entry, the copied entry and queue message, that only copied dates are
 * replaced in the target, and the close prompt.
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
import kd.bos.servicehelper.log.LogServiceHelper;
import stub.Host;

public class SscWorkCalendarMultiplexPluginTest {

    /** G1 has its own rest day today (entry 9001). */
    private static Host open() {
        // The seeded entry has level '2' and date type '2', and its time row has type '1' with
        // 09:00-12:00 and 13:00-18:00. wf26 expects exactly these values under group 3003 after
        // copying.
        return SscWorkCalendarBasePluginTest.open("MultiplexPlugin", "ssc_calendar_multiplex", ",'params':{'groupId':'3001','ssccenterid':'1001'},'sql':["
                + "\"INSERT INTO t_tk_workcalendarentry (FENTRYID,FID,FSEQ,FSSCID,FUSERGROUPID,FUSERID,FDATE,FLEVEL,FDATETYPE) VALUES "
                + "(9001,2001,9,1001,3001,0,DATE '" + TODAY + "','2','2')\",\"INSERT INTO t_tk_workcalendartimentry (FDETAILID,FENTRYID,"
                + "FSEQ,FTIMETYPE,FBEGINTIMEAM,FENDTIMEAM,FBEGINTIMEPM,FENDTIMEPM) VALUES (9101,9001,1,'1','09:00','12:00','13:00','18:00')\"]");
    }

    @Test
    public void wf23_sourceGroupPreset() {
        assertTrue(open().text().contains("value sourceusergroup = 3001(G1)"));
        // The preset source group is also kept in the page cache under sourceusergroup, holding
        // its id.
        assertTrue(open().view.getPageCache().get("sourceusergroup").contains("id=3001"));
    }

    @Test
    public void wf24_pickersLimited() {
        Host h = open().step("{'f7':'sourceusergroup'}");
        // Both pickers are limited to groups created by centre 1001, and the source picker
        // additionally receives sscId 1001 and groupOwnCtl false.
        assertTrue(SscWorkCalendarBasePluginTest.last(h).contains("{sscId=1001, groupOwnCtl=false}") && SscWorkCalendarBasePluginTest.last(h).contains("createorg = 1001"));
        assertTrue(SscWorkCalendarBasePluginTest.last(h.step("{'f7':'targetusergroup'}")).contains("createorg = 1001"));
    }

    @Test
    public void wf25_datesAndSourceChecked() {
        // A start date in the past triggers the start-date tip.
        Host h = open().step("{'setDate':'startdate','value':'2020-01-01'}").step("{'setDate':'enddate','value':'" + TODAY + "'}");
        assertTrue(SscWorkCalendarBasePluginTest.last(h).contains("tip: 开始日期应大于等于当前日期。"));
        // A range reaching two years ahead is also refused; only the tip prefix is checked, not
        // its text.
        h.step("{'setDate':'startdate','value':'" + TODAY + "'}").step("{'setDate':'enddate','value':'" + LocalDate.now().plusYears(2) + "'}");
        assertTrue(SscWorkCalendarBasePluginTest.last(h).contains("tip:"));
        // Choosing 3003 as source while it is the only target empties the target list, so a group
        // is never copied onto itself.
        h.step("{'setMul':'targetusergroup','entity':'task_usergroup','ids':[3003]}").step("{'set':'sourceusergroup','value':3003}");
        assertTrue(SscWorkCalendarBasePluginTest.last(h).contains("value targetusergroup = []"));
    }

    @Test
    public void wf26_sourceDaysCopiedToTargets() {
        MQFactory.PUBLISHED.clear();
        LogServiceHelper.LOGGED.clear();
        // Copies workdays and rest days from today to tomorrow into group 3003, which starts with
        // no entries.
        Host h = open().step("{'set':'datetype','value':'workdate,restdate'}").step("{'setDate':'startdate','value':'" + TODAY + "'}")
                .step("{'setDate':'enddate','value':'" + TOMORROW + "'}")
                .step("{'setMul':'targetusergroup','entity':'task_usergroup','ids':[3003]}");
        IFormView parent = new IFormView(new FormShowParameter());
        h.view.setParentView(parent);
        // btnok writes one log entry and asks for confirmation; the prompt names the source group,
        // the date range and the chosen types. Nothing is copied until confirmMultiplexCallback is
        // answered.
        h.step("{'operation':'btnok'}");
        assertTrue(SscWorkCalendarBasePluginTest.last(h).contains("confirm confirmMultiplexCallback: 将【G1】【" + TODAY + "~" + TOMORROW + "】【工作日;休息日】"));
        assertEquals(1, LogServiceHelper.LOGGED.size());
        h.step("{'confirm':'confirmMultiplexCallback'}");
        // The success message may reach either the parent view or the form's own log, and either
        // passes.
        assertTrue(parent.log.contains("success: 保存成功。") || h.text().contains("保存成功"));
        // In the range only the seeded rest day exists, so group 3003 gets a single type-2 entry
        // whose time row is copied with the same type and times.
        assertEquals("  [3003, 2, 1, 09:00, 12:00, 13:00, 18:00]", SscWorkCalendarBasePluginTest.rows(h, "select e.FUSERGROUPID, e.FDATETYPE, t.FTIMETYPE, "
                + "t.FBEGINTIMEAM, t.FENDTIMEAM, t.FBEGINTIMEPM, t.FENDTIMEPM from t_tk_workcalendarentry e join t_tk_workcalendartimentry t"
                + " on t.FENTRYID = e.FENTRYID where e.FUSERGROUPID = 3003"));
        // One queue message per copy, counted after PUBLISHED was cleared.
        assertEquals(1, MQFactory.PUBLISHED.get("kd.ssc.task.ssc_workcalendar_queue").size());
    }

    @Test
    public void wf26_onlyCopiedDaysReplaced() {
        // G3 works today and tomorrow; only G1's rest day (today) is reused
        Host h = open().step("{'sql':\"INSERT INTO t_tk_workcalendarentry (FENTRYID,FID,FSEQ,FSSCID,FUSERGROUPID,FUSERID,FDATE,FLEVEL,FDATETYPE) VALUES "
                + "(9002,2001,10,1001,3003,0,DATE '" + TODAY + "','2','1'),(9003,2001,11,1001,3003,0,DATE '" + TOMORROW + "','2','1')\"}")
                .step("{'set':'datetype','value':'restdate'}").step("{'setDate':'startdate','value':'" + TODAY + "'}")
                .step("{'setDate':'enddate','value':'" + TOMORROW + "'}").step("{'setMul':'targetusergroup','entity':'task_usergroup','ids':[3003]}");
        h.view.setParentView(new IFormView(new FormShowParameter()));
        h.step("{'operation':'btnok'}").step("{'confirm':'confirmMultiplexCallback'}");
        // Tomorrow's existing workday entry for 3003 survives because the source has no rest day
        // tomorrow. A copy replaces dates that have a source day, not the whole range.
        assertEquals("  [" + TODAY + ", 2]\n  [" + TOMORROW + ", 1]", SscWorkCalendarBasePluginTest.rows(h, "select FORMATDATETIME(FDATE,"
                + "'yyyy-MM-dd'), FDATETYPE from t_tk_workcalendarentry where FUSERGROUPID = 3003 order by 1, 2"));
    }

    @Test
    public void wf27_changedFormConfirmsClose() {
        // Choosing a target group counts as a change, so cancel asks continueClose first, and
        // confirming it closes the form.
        Host h = open().step("{'setMul':'targetusergroup','entity':'task_usergroup','ids':[3003]}").step("{'click':'btncancel'}");
        assertTrue(SscWorkCalendarBasePluginTest.last(h).contains("confirm continueClose:"));
        assertTrue(SscWorkCalendarBasePluginTest.last(h.step("{'confirm':'continueClose'}")).contains("close"));
        // the form's default date types count as unchanged
        assertTrue(SscWorkCalendarBasePluginTest.last(open().step("{'set':'datetype','value':'workdate,halfworkdate,restdate'}")
                .step("{'click':'btncancel'}")).contains("close"));
    }
}

/*
 * Tests the work-calendar setting form for centre 1001. It is pre-filled from the newest setting,
 * keeps day choices valid for the month, and flags conflicting rest and half-day choices. Saving
 * rewrites the centre's days for the range and publishes messages, and a first initialisation is
 * confirmed and recorded once. ranged narrows the range to today and tomorrow before a save, so
 * the saved rows can be predicted.
 */
package kd.ssc.task.formplugin.workcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;

import org.junit.Test;

import kd.bos.mq.MQFactory;
import stub.Host;

public class SscWorkCalendarEntityPluginTest {

    /**
     * NEXT may fall in the next year, which ranged and the message count both allow for.
     */
    private static final LocalDate NOW = LocalDate.now(), NEXT = NOW.plusDays(1);

    private static Host open(boolean init) {
        // Both month fields start at '1', and the params pass centre 1001 and the init flag.
        return SscWorkCalendarBasePluginTest.open("EntityPlugin", "ssc_workcalendarsetting", "'expiringmonthfrom':'1','expiringmonthto':'1'",
                ",'params':{'ssccenterid':'1001','init':" + init + "}");
    }

    /** The range set to today .. tomorrow, Sundays and Saturdays (from the newest setting) rest. */
    private static Host ranged(boolean init) {
        // The year-from stays at the default current year, while the year-to is set from NEXT
        // because tomorrow may fall in the next year.
        return open(init).step("{'set':'expiringmonthfrom','value':'" + NOW.getMonthValue() + "'}")
                .step("{'set':'expiringdayfrom','value':'" + NOW.getDayOfMonth() + "'}")
                .step("{'set':'expiringyearto','value':" + NEXT.getYear() + "}")
                .step("{'set':'expiringmonthto','value':'" + NEXT.getMonthValue() + "'}")
                .step("{'set':'expiringdayto','value':'" + NEXT.getDayOfMonth() + "'}");
    }

    @Test
    public void wf28_prefilledFromNewestSetting() {
        String t = open(false).text();
        assertTrue(t.contains("combo expiringyearfrom items [" + NOW.getYear() + "=" + NOW.getYear()));
        assertTrue(t.contains("value issunrest = true") && t.contains("value expiringdayto = 31") && t.contains("value hourofendtimepm = 18"));
        // With init set, the form tips that a centre's calendar may be initialised only once.
        assertTrue(open(true).text().contains("tip: 共享中心工作日历只允许初始化一次。"));
    }

    @Test
    public void wf29_conflictsAndDaysOfMonth() {
        // Checking Monday morning as a half day and then Monday as a fixed rest day conflicts and
        // gives a tip.
        Host h = open(false).step("{'set':'ishalfmonrestam','value':true}").step("{'set':'ismonrest','value':true}");
        assertTrue(SscWorkCalendarBasePluginTest.last(h).contains("tip: 固定休息日和半天工作日不能勾选同一天。"));
        // February has fewer than 30 days, so its day list starts at 1 and never reaches 30.
        h.step("{'set':'expiringmonthfrom','value':'2'}");
        assertTrue(SscWorkCalendarBasePluginTest.last(h).contains("combo expiringdayfrom items [1=1") && !SscWorkCalendarBasePluginTest.last(h).contains("30=30"));
    }

    @Test
    public void wf30_wf31_rangeSavedAndAnnounced() {
        MQFactory.PUBLISHED.clear();
        // The first three letters of tomorrow's weekday in lower case form the rest flag key, so
        // TUESDAY gives istuerest.
        String day = NEXT.getDayOfWeek().name().substring(0, 3).toLowerCase();
        Host h = ranged(false).step("{'set':'is" + day + "rest','value':true}").step("{'operation':'save_donothing'}");
        assertTrue(SscWorkCalendarBasePluginTest.last(h).contains("operation save_donothing success"));
        // the centre's two days are written anew, tomorrow now a rest day
        assertEquals("  [" + NOW + ", 1, 1]\n  [" + NEXT + ", 1, 2]", SscWorkCalendarBasePluginTest.rows(h,
                "select FORMATDATETIME(FDATE,'yyyy-MM-dd'), FLEVEL, FDATETYPE from t_tk_workcalendarentry order by FDATE"));
        // one message per year of the range and group of the centre
        assertEquals((NOW.getYear() == NEXT.getYear() ? 1 : 2) * 3, MQFactory.PUBLISHED.get("kd.ssc.task.ssc_workcalendar_queue").size());
    }

    @Test
    public void wf30_wf31_initialisationConfirmedAndRecorded() {
        // With init set, saving first asks for confirmation and does not save yet.
        Host h = ranged(true).step("{'operation':'save_donothing'}");
        assertTrue(SscWorkCalendarBasePluginTest.last(h).contains("confirm initSave: 共享中心工作日历只允许初始化一次。"));
        // Confirming invokes save_donothing again.
        assertTrue(SscWorkCalendarBasePluginTest.last(h.step("{'confirm':'initSave'}")).contains("invoke save_donothing"));
        // the host runs the invoked operation: no second confirmation, the range is saved and the initialisation recorded
        h.step("{'operation':'save_donothing'}");
        // The init table records centre 1001 and the current user 1.
        assertEquals("  [1001, 1]", SscWorkCalendarBasePluginTest.rows(h, "select FINITSSC, FINITUSER from t_tk_workcalendarinit"));
    }

    @Test
    public void wf32_closeWithoutPrompt() {
        // Closing after edits does not prompt, and the data-changed flag is left cleared.
        Host h = ranged(false).step("{'beforeClosed':true}");
        assertTrue(SscWorkCalendarBasePluginTest.last(h).contains("closing"));
        assertTrue(!h.view.getModel().getDataChanged());
    }

    @Test
    public void wf30_refusedSaveKeepsTheDays() {
        // The canned reply makes OperationService.save fail, so an error is shown and today and
        // tomorrow keep their fixture types 1 and 2.
        Host h = ranged(false).step("{'reply':'OperationService.save','value':{'success':false,'message':'refused'}}")
                .step("{'operation':'save_donothing'}");
        assertTrue(SscWorkCalendarBasePluginTest.last(h).contains("error: 保存失败：refused"));
        assertEquals("  [" + NOW + ", 1, 1]\n  [" + NEXT + ", 1, 2]", SscWorkCalendarBasePluginTest.rows(h,
                "select FORMATDATETIME(FDATE,'yyyy-MM-dd'), FLEVEL, FDATETYPE from t_tk_workcalendarentry order by FDATE"));
    }
}

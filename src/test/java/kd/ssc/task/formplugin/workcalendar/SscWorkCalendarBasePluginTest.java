/*
 * Holds the shared fixture and helpers for the work-calendar screen tests, and tests the group and
 * centre screens. open builds a host for an SscWorkCalendar plugin with the current year and duty
 * defaults. last, rows and employeeRows read back the latest step's output or database rows. Dates
 * come from LocalDate.now(), so the expected strings are rebuilt on each run instead of being
 * fixed.
 */
package kd.ssc.task.formplugin.workcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;

import org.junit.Test;

import kd.bos.mq.MQFactory;
import stub.Host;

public class SscWorkCalendarBasePluginTest {
    // Rows shared by the work calendar screen tests: centre 1001 (C1) whose calendar has today as a work
    // day (09-12, 13-18) and tomorrow as a rest day; group 3001 (G1) with Ann (5) and Bob (6); group 3002
    // (G2, disabled) and 3003 (G3) with Ann; the current user 1 is a super user.

    public static final String TODAY = LocalDate.now().toString();

    public static final String TOMORROW = LocalDate.now().plusDays(1).toString();

    /**
     * One work time entry, morning 09:00 to 12:00 and afternoon 13:00 to 18:00, added to both
     * fixture days.
     */
    public static final String WORK = "'timeentry':[{'timetype':'1','begintimeam':'09:00','endtimeam':'12:00','begintimepm':'13:00','endtimepm':'18:00'}]";

    /**
     * The setting covers the whole current year with Saturday and Sunday as rest days. Today has
     * datetype 1 and tomorrow datetype 2.
     */
    public static final String ROWS = "'bos_org':[{'id':1001,'name':'C1','isscc':'1'}],"
            + "'bos_user':[{'id':1,'name':'Admin','issuperuser':'1'},{'id':5,'name':'Ann','phone':'13812345678'},{'id':6,'name':'Bob'}],"
            + "'task_usergroup':[{'id':3001,'name':'G1','createorg':1001,'orgfield':1001,'enable':'1','isgroup':'0','entryentity':"
            + "[{'userfield':5,'usestatus':'1'},{'userfield':6,'usestatus':'1'}]},"
            + "{'id':3002,'name':'G2','createorg':1001,'orgfield':1001,'enable':'0','isgroup':'0','entryentity':[{'userfield':5,'usestatus':'1'}]},"
            + "{'id':3003,'name':'G3','createorg':1001,'orgfield':1001,'enable':'1','isgroup':'0','entryentity':[{'userfield':5,'usestatus':'1'}]}],"
            + "'ssc_workcalendarsetting':[{'id':2001,'ssccenter':1001,'expiringyearfrom':" + LocalDate.now().getYear()
            + ",'expiringmonthfrom':'1','expiringdayfrom':'1','expiringyearto':" + LocalDate.now().getYear() + ",'expiringmonthto':'12',"
            + "'expiringdayto':'31','hourofbegintimeam':'9','minofbegintimeam':'0','hourofendtimeam':'12','minofendtimeam':'0',"
            + "'hourofbegintimepm':'13','minofbegintimepm':'0','hourofendtimepm':'18','minofendtimepm':'0','issunrest':'1','issatrest':'1',"
            + "'dateentry':[{'ssc':1001,'level':'1','date':'" + TODAY
            + "','datetype':'1'," + WORK + "},{'ssc':1001,'level':'1','date':'" + TOMORROW + "','datetype':'2'," + WORK + "}]}]";

    /** Opens a form of the plugin (SscWorkCalendar + name) with the rows, the current year and more keys. */
    public static Host open(String plugin, String form, String more) {
        // Sets the form's year to the current one and isduty to '0'.
        return open(plugin, form, "'year':" + LocalDate.now().getYear() + ",'isduty':'0'", more);
    }

    /** Opens a form with the given initial values (the form's defaults). */
    public static Host open(String plugin, String form, String values, String more) {
        // plugin is appended to the SscWorkCalendar class prefix, so GroupEditPlugin selects
        // SscWorkCalendarGroupEditPlugin. more is raw JSON after rows and must begin with a comma.
        return Host.start("{'plugin':'kd.ssc.task.formplugin.workcalendar.SscWorkCalendar" + plugin + "','form':'" + form
                + "','app':'ssc','values':{" + values + "},'rows':{" + ROWS + "}" + more + "}");
    }

    /** What the last step showed. */
    public static String last(Host h) {
        String t = h.text();
        // Each step's output begins with a newline and "> ", so cutting at the last one keeps only
        // the latest step, marker included.
        return t.substring(t.lastIndexOf("\n> "));
    }

    /** Rows of a select, as the runner prints them. */
    public static String rows(Host h, String sql) {
        // The first printed line is dropped, leaving only the result rows.
        java.util.List<String> rows = h.print(new com.alibaba.fastjson.JSONObject().fluentPut("sql", sql));
        return String.join("\n", rows.subList(1, rows.size()));
    }

    /** Employee-level entries: user, group, day type, time type, begin, end. */
    public static String employeeRows(Host h) {
        // Level '3' marks employee entries, ordered by group, then time type, then morning begin
        // time.
        return rows(h, "select e.FUSERID, e.FUSERGROUPID, e.FDATETYPE, t.FTIMETYPE, t.FBEGINTIMEAM, t.FENDTIMEAM from "
                + "t_tk_workcalendarentry e join t_tk_workcalendartimentry t on t.FENTRYID = e.FENTRYID where e.FLEVEL = '3' "
                + "order by 2, 4, 5");
    }

    private static final int YEAR = LocalDate.now().getYear();

    private static Host group() {
        return open("GroupEditPlugin", "ssc_workcalendar_group", "");
    }

    @Test
    public void wf01_noOrgRefused() {
        // With no rows at all there is no organisation, so opening is cancelled.
        Host h = Host.start("{'plugin':'kd.ssc.task.formplugin.workcalendar.SscWorkCalendarBasePlugin','form':'ssc_workcalendar_center'}");
        assertTrue(h.text().contains("open cancelled: 当前无行政组织"));
    }

    @Test
    public void wf02_openedOnCentreGroupAndToday() {
        String t = group().text();
        // Opening selects centre 1001 and lists all three groups, including the disabled G2.
        assertTrue(t.contains("value ssccenter = 1001\n  value orgfield = 1001(C1)\n  combo usergroup items [3001=G1, 3002=G2, 3003=G3]"));
        assertTrue(t.contains("calendar workcalendarap " + YEAR + " today " + TODAY + " days [{date=" + TODAY + ", datetype=1}"));
        // 32400 is 09:00 given in seconds from midnight (9 × 3600), matching the morning start of
        // today's work entry.
        assertTrue(t.contains("value workdate = true\n  visible false [halfworkdaypanel]\n  value morning_starttime = 32400"));
    }

    @Test
    public void wf03_groupPickerGetsCentre() {
        assertTrue(group().step("{'f7':'usergroupnew'}").text().contains("{sscId=1001, groupOwnCtl=false}"));
    }

    @Test
    public void wf04_refreshReloads() {
        String t = last(group().step("{'itemClick':'bar_refresh'}"));
        assertTrue(t.contains("combo usergroup items") && t.contains("calendar workcalendarap") && t.contains("label datelabel = " + TODAY));
    }

    @Test
    public void wf05_yearsMoveWithinTen() {
        Host h = group().step("{'click':'nextyear'}");
        assertTrue(last(h).contains("value year = " + (YEAR + 1) + "\n  label yearshow = " + (YEAR + 1)));
        // YEAR + 10 is the furthest year allowed, so one more nextyear click is refused with a
        // tip.
        h.step("{'set':'year','value':" + (YEAR + 10) + "}").step("{'click':'nextyear'}");
        assertTrue(last(h).contains("tip: 工作日历仅支持设置10年内数据。"));
    }

    @Test
    public void wf06_pickedDayShown() {
        // Tomorrow is a rest day, so the work time panel is hidden. Yesterday is past, so its
        // fields are disabled.
        String t = last(group().step("{'pickDate':'workcalendarap','date':'" + TOMORROW + "'}"));
        assertTrue(t.contains("value restdate = true\n  visible false [worktimepanel]"));
        assertTrue(last(group().step("{'pickDate':'workcalendarap','date':'" + LocalDate.now().minusDays(1) + "'}"))
                .contains("enable false [restdate,"));
    }

    @Test
    public void wf07_disabledGroupLocked() {
        // Picking the disabled G2 shows an error and disables save, batch set and sync.
        String t = last(group().step("{'set':'usergroupnew','value':3002}"));
        assertTrue(t.contains("error: 当前用户组已禁用，无法编辑工作日历。\n  enable false [btn_save, bar_batchset, syncothergroup]"));
    }

    @Test
    public void wf08_halfDayChecksMorning() {
        String t = last(group().step("{'set':'halfworkdate','value':true}"));
        // Marking a half work day hides the afternoon and checks the morning.
        assertTrue(t.contains("value halfworkdate = true\n  visible false [afternoon]\n  value am_time = true"));
    }

    @Test
    public void wf09_dutyFiltersUsers() {
        // Both Ann and Bob of the current group start in cardentry.
        Host h = open("UserEditPlugin", "ssc_workcalendar_employee", "");
        assertEquals(2, h.view.getModel().getEntryEntity("cardentry").size());
        h.step("{'set':'isduty','value':'2'}");
        // everybody works today, so nobody is off duty
        assertEquals(0, h.view.getModel().getEntryEntity("cardentry").size());
        // the emptied list leaves the day type clickable
        assertTrue(last(h.step("{'set':'restdate','value':true}")).contains("value workdate = false"));
        h.step("{'set':'isduty','value':'1'}");
        assertEquals(2, h.view.getModel().getEntryEntity("cardentry").size());
    }

    @Test
    public void wf10_centreDaySaved() {
        // PUBLISHED is cleared first so that the count below reflects only this save.
        MQFactory.PUBLISHED.clear();
        Host h = open("BasePlugin", "ssc_workcalendar_center", "").step("{'set':'restdate','value':true}")
                .step("{'call':'savePersonalizedData'}");
        assertTrue(last(h).contains("success: 保存成功。"));
        // Today's centre-level entry changes from work day 1 to rest day 2.
        assertEquals("[2]", rows(h, "select FDATETYPE from t_tk_workcalendarentry where FDATE = DATE '" + TODAY + "'").trim());
        // Three messages reach the work-calendar queue, one for each of centre 1001's three
        // groups.
        assertEquals(3, MQFactory.PUBLISHED.get("kd.ssc.task.ssc_workcalendar_queue").size());
    }

    @Test
    public void wf10_centreSaveButtonSaves() {
        // The save button goes through the same save as the direct call and shows the same success
        // message.
        Host h = open("BasePlugin", "ssc_workcalendar_center", "").step("{'set':'restdate','value':true}")
                .step("{'click':'btn_save'}");
        assertTrue(last(h).contains("success: 保存成功。"));
    }
}

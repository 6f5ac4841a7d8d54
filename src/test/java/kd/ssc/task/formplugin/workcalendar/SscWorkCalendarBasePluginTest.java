package kd.ssc.task.formplugin.workcalendar;

import static kd.ssc.task.formplugin.workcalendar.WfFixture.TODAY;
import static kd.ssc.task.formplugin.workcalendar.WfFixture.TOMORROW;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;

import org.junit.Test;

import kd.bos.mq.MQFactory;
import stub.Host;

public class SscWorkCalendarBasePluginTest {

    private static final int YEAR = LocalDate.now().getYear();

    private static Host group() {
        return WfFixture.open("GroupEditPlugin", "ssc_workcalendar_group", "");
    }

    @Test
    public void wf01_noOrgRefused() {
        Host h = Host.start("{'plugin':'kd.ssc.task.formplugin.workcalendar.SscWorkCalendarBasePlugin','form':'ssc_workcalendar_center'}");
        assertTrue(h.text().contains("open cancelled: 当前无行政组织"));
    }

    @Test
    public void wf02_openedOnCentreGroupAndToday() {
        String t = group().text();
        assertTrue(t.contains("value ssccenter = 1001\n  value orgfield = 1001(C1)\n  combo usergroup items [3001=G1, 3002=G2, 3003=G3]"));
        assertTrue(t.contains("calendar workcalendarap " + YEAR + " today " + TODAY + " days [{date=" + TODAY + ", datetype=1}, {date="
                + TOMORROW + ", datetype=2}]"));
        assertTrue(t.contains("value workdate = true\n  visible false [halfworkdaypanel]\n  value morning_starttime = 32400"));
    }

    @Test
    public void wf03_groupPickerGetsCentre() {
        assertTrue(group().step("{'f7':'usergroupnew'}").text().contains("{sscId=1001, groupOwnCtl=false}"));
    }

    @Test
    public void wf04_refreshReloads() {
        String t = WfFixture.last(group().step("{'itemClick':'bar_refresh'}"));
        assertTrue(t.contains("combo usergroup items") && t.contains("calendar workcalendarap") && t.contains("label datelabel = " + TODAY));
    }

    @Test
    public void wf05_yearsMoveWithinTen() {
        Host h = group().step("{'click':'nextyear'}");
        assertTrue(WfFixture.last(h).contains("value year = " + (YEAR + 1) + "\n  label yearshow = " + (YEAR + 1)));
        h.step("{'set':'year','value':" + (YEAR + 10) + "}").step("{'click':'nextyear'}");
        assertTrue(WfFixture.last(h).contains("tip: 工作日历仅支持设置10年内数据。"));
    }

    @Test
    public void wf06_pickedDayShown() {
        String t = WfFixture.last(group().step("{'pickDate':'workcalendarap','date':'" + TOMORROW + "'}"));
        assertTrue(t.contains("value restdate = true\n  visible false [worktimepanel]"));
        assertTrue(WfFixture.last(group().step("{'pickDate':'workcalendarap','date':'" + YEAR + "-01-01'}"))
                .contains("enable false [restdate,"));
    }

    @Test
    public void wf07_disabledGroupLocked() {
        String t = WfFixture.last(group().step("{'set':'usergroupnew','value':3002}"));
        assertTrue(t.contains("error: 当前用户组已禁用，无法编辑工作日历。\n  enable false [btn_save, bar_batchset, syncothergroup]"));
    }

    @Test
    public void wf08_halfDayChecksMorning() {
        String t = WfFixture.last(group().step("{'set':'halfworkdate','value':true}"));
        assertTrue(t.contains("value halfworkdate = true\n  visible false [afternoon]\n  value am_time = true"));
    }

    @Test
    public void wf09_dutyFiltersUsers() {
        Host h = WfFixture.open("UserEditPlugin", "ssc_workcalendar_employee", "");
        assertEquals(2, h.view.getModel().getEntryEntity("cardentry").size());
        h.step("{'set':'isduty','value':'2'}");
        // everybody works today, so nobody is off duty
        assertEquals(0, h.view.getModel().getEntryEntity("cardentry").size());
        h.step("{'set':'isduty','value':'1'}");
        assertEquals(2, h.view.getModel().getEntryEntity("cardentry").size());
    }

    @Test
    public void wf10_centreDaySaved() {
        MQFactory.PUBLISHED.clear();
        Host h = WfFixture.open("BasePlugin", "ssc_workcalendar_center", "").step("{'set':'restdate','value':true}")
                .step("{'call':'savePersonalizedData'}");
        assertTrue(WfFixture.last(h).contains("success: 保存成功。"));
        assertEquals("[2]", WfFixture.rows(h, "select FDATETYPE from t_tk_workcalendarentry where FDATE = DATE '" + TODAY + "'").trim());
        assertEquals(3, MQFactory.PUBLISHED.get("kd.ssc.task.ssc_workcalendar_queue").size());
    }
}

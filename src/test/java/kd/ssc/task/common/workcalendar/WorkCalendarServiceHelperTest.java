/*
 * Tests WorkCalendarServiceHelper's employee calendar updates on one centre's calendar. It reads
 * back the level-3 entries with their time entries and counts messages sent to the work calendar
 * queue. updateUserWorkTime takes either one group with a user list or one user with a group list,
 * and applies overtime, leave or leave cancellation to each day. askForLeaveAndCancel takes a
 * start and end date time and fits the leave into each day's work periods.
 */
package kd.ssc.task.common.workcalendar;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.mq.MQFactory;
import stub.Host;

public class WorkCalendarServiceHelperTest {

    /**
     * One time entry of type 1, with a 09:00-12:00 morning and a 13:00-18:00 afternoon, shared by
     * all three date entries.
     */
    private static final String WORK = "'timeentry':[{'timetype':'1','begintimeam':'09:00','endtimeam':'12:00','begintimepm':'13:00','endtimepm':'18:00'}]";

    /** Centre 1001 works 11-03 and 11-04 (09-12, 13-18); group 3001 has 11-04 as a morning half day. */
    static Host start() {
        // The published map is static, so it is cleared first and published() counts only this
        // test's messages.
        MQFactory.PUBLISHED.clear();
        return Host.start("{'plugin':'kd.ssc.task.common.workcalendar.WorkCalendarServiceHelper','rows':{"
                + "'ssc_workcalendarsetting':[{'id':2001,'ssccenter':1001,'dateentry':["
                + "{'ssc':1001,'level':'1','date':'2025-11-03','datetype':'1'," + WORK + "},"
                + "{'ssc':1001,'level':'1','date':'2025-11-04','datetype':'1'," + WORK + "},"
                + "{'ssc':1001,'usergroup':3001,'level':'2','date':'2025-11-04','datetype':'4'," + WORK + "}]}]}}");
    }

    /** The employee entries: user, group, day, type and time entries, in order. */
    static List<String> entries(Host h) {
        List<String> rows = h.print(com.alibaba.fastjson.JSON.parseObject("{'sql':\"select e.FUSERID, e.FUSERGROUPID, "
                + "FORMATDATETIME(e.FDATE,'MM-dd'), e.FDATETYPE, t.FTIMETYPE, t.FBEGINTIMEAM, t.FENDTIMEAM from t_tk_workcalendarentry e "
                + "join t_tk_workcalendartimentry t on t.FENTRYID = e.FENTRYID where e.FLEVEL = '3' order by 2, 3, t.FSEQ\"}"));
        // The first printed line is dropped so only entry rows remain, sorted by group, then day,
        // then time entry sequence.
        return new ArrayList<>(rows.subList(1, rows.size()));
    }

    private static int published() {
        // getOrDefault gives 0 when nothing was sent to the queue.
        return MQFactory.PUBLISHED.getOrDefault("kd.ssc.task.ssc_workcalendar_queue", new ArrayList<>()).size();
    }

    @Test
    public void wc14_overtimeMergedForGroupUsers() {
        // the form for one group's users: the group given as an id
        Host h = start().step("{'call':'updateUserWorkTime','args':[1001,3001,[5],'2025-11-03','2025-11-04','OVERTIME',['18:00-20:00']]}")
                .step("{'call':'updateUserWorkTime','args':[1001,3001,[5],'2025-11-03','2025-11-04','OVERTIME',['19:00-21:00']]}");
        // the day keeps the group's type where it has one, else the centre's
        assertEquals("[  [5, 3001, 11-03, 1, 3, 18:00, 21:00],   [5, 3001, 11-04, 4, 3, 18:00, 21:00]]", entries(h).toString());
        // The 19:00-21:00 overtime overlaps the earlier 18:00-20:00, so each day holds one merged
        // 18:00-21:00 entry of time type 3. Each of the two calls sends one message.
        assertEquals(2, published());
    }

    @Test
    public void wc15_leaveInEveryGroupThenCancelled() {
        // the form for one user's groups: the groups given as a list
        Host h = start().step("{'call':'updateUserWorkTime','args':[1001,[3001,3002],5,'2025-11-03','2025-11-03','ASKFORLEAVE',['10:00-11:00']]}")
                .step("{'call':'updateUserWorkTime','args':[1001,[3001,3002],5,'2025-11-03','2025-11-03','CANCLELEAVE',['10:00-10:30']]}");
        // minutes are counted inclusively, so the cancelled 10:00-10:30 leaves 10:31 on
        assertEquals("[  [5, 3001, 11-03, 1, 2, 10:31, 11:00],   [5, 3002, 11-03, 1, 2, 10:31, 11:00]]", entries(h).toString());
        // Two calls over two groups send four messages, and each group gets its own leave entry of
        // time type 2.
        assertEquals(4, published());
    }

    @Test
    public void wc16_leaveClippedToWorkHours() {
        Host h = start().step("{'call':'askForLeaveAndCancel','args':[1001,3001,[5],'2025-11-03 10:00:00','10:00','2025-11-04 15:00:00','15:00','ASKFORLEAVE']}");
        // 11-03 from 10:00, 11-04 until 15:00, each within the day's work periods
        assertEquals("[  [5, 3001, 11-03, 1, 2, 10:00, 12:00],   [5, 3001, 11-03, 1, 2, 13:00, 18:00],"
                + "   [5, 3001, 11-04, 4, 2, 09:00, 12:00],   [5, 3001, 11-04, 4, 2, 13:00, 15:00]]", entries(h).toString());
        // Here one call spanning two days sends one message.
        assertEquals(1, published());
    }

    @Test
    public void wc16_leaveEndingAtPmStartOrAfterDayEnd() {
        // same day up to the PM start keeps the morning; a last day past the PM end is a full day
        Host h = start().step("{'call':'askForLeaveAndCancel','args':[1001,3001,[5],'2025-11-03 09:00:00','09:00','2025-11-03 13:00:00','13:00','ASKFORLEAVE']}");
        // Ending at 13:00, the afternoon start, leaves only the morning period on leave.
        assertEquals("[  [5, 3001, 11-03, 1, 2, 09:00, 12:00]]", entries(h).toString());
        // A fresh start resets the calendar for the second case. The end at 19:00 is past 18:00,
        // so 11-04 is taken whole.
        h = start().step("{'call':'askForLeaveAndCancel','args':[1001,3001,[5],'2025-11-03 14:00:00','14:00','2025-11-04 19:00:00','19:00','ASKFORLEAVE']}");
        assertEquals("[  [5, 3001, 11-03, 1, 2, 14:00, 18:00],   [5, 3001, 11-04, 4, 2, 09:00, 12:00],"
                + "   [5, 3001, 11-04, 4, 2, 13:00, 18:00]]", entries(h).toString());
    }
}

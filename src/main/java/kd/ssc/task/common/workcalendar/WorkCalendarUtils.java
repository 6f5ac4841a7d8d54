/*
 * Builds the data the work calendar screen shows: the per-day list for the calendar panel, the
 * shared-centre and user-group combo lists, and the leave and overtime entries of one employee's
 * day. The helpers are static and keep no state of their own, apart from the page cache flag that
 * setGroup writes and the data model they fill. setSingleDaySetOfUser always empties both entries
 * first through cleanEntryEntity, so calling it for another day replaces rows rather than
 * appending them. getSingleDaySetOfUser reads the same kind of time rows but returns them as
 * strings instead of writing them to the model.
 */
package kd.ssc.task.common.workcalendar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.enums.workcalendar.SscTimeType;
import kd.ssc.task.common.teamleader.TeamLeaderApi;
import kd.ssc.task.formplugin.util.SscWorkCalendarUtil;

/**
 * 工作日历界面的数据装配：日历面板数据、共享中心与用户组下拉、员工单日的请假与加班分录
 */
public class WorkCalendarUtils {

    /**
     * Entry key of the leave rows; setSingleDaySetOfUser builds the same key as "offtime" +
     * "entryentity", so the two must change together.
     */
    private static final String OFF_ENTRY = "offtimeentryentity";

    /**
     * Entry key of the overtime rows; it must stay equal to "overtime" + "entryentity" as built in
     * setSingleDaySetOfUser.
     */
    private static final String OVER_ENTRY = "overtimeentryentity";

    /**
     * One {"date": yyyy-MM-dd, "datetype": type} per day of the rows (dateentry.*), in date order;
     * a later row of the same day (a group row after the centre's) wins.
     */
    public static List<Map<String, String>> parseWorkCalendarData(DynamicObjectCollection workCalendars) {
        // Keyed by the formatted day, so there is one entry per day; a second row of the same day
        // replaces the value but keeps the key's first position, and the sort below makes that
        // position irrelevant.
        Map<String, Map<String, String>> days = new LinkedHashMap<>();
        if (workCalendars != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            for (DynamicObject row : workCalendars) {
                // Rows without a date are dropped, so a null collection or one holding only such
                // rows yields an empty list.
                if (row.getDate("dateentry.date") == null) {
                    continue;
                }
                Map<String, String> day = new HashMap<>(2);
                day.put("date", sdf.format(row.getDate("dateentry.date")));
                day.put("datetype", row.getString("dateentry.datetype"));
                days.put(day.get("date"), day);
            }
        }
        List<Map<String, String>> datas = new ArrayList<>(days.values());
        // Zero-padded yyyy-MM-dd strings with four-digit years compare as text in the same order
        // as the dates, so sorting the strings sorts by date.
        datas.sort(Comparator.comparing(p -> p.get("date")));
        return datas;
    }

    /**
     * The centres the current user may open the form in, as combo items (value = centre id).
     */
    public static List<ComboItem> setShareCenter(String entityName, String appId) {
        return TeamLeaderApi.getSscenters(RequestContext.get().getCurrUserId(), entityName, appId);
    }

    /**
     * The centre's user groups as combo items (value = group id). When the user's groups are
     * controlled (TeamLeaderApi.isGroupOwnCtl) only the groups the user belongs to are given; the
     * page cache keeps "groupOwnCtl".
     */
    public static List<ComboItem> setGroup(Object orgId, Long userId, IPageCache pageCache) {
        List<ComboItem> items = new ArrayList<>(8);
        // A null or empty org id returns an empty list without a query and without writing the
        // page cache.
        if (orgId == null || "".equals(orgId.toString())) {
            return items;
        }
        // Long.parseLong throws for a non-numeric org id.
        long sscId = Long.parseLong(orgId.toString());
        boolean ownCtl = TeamLeaderApi.isGroupOwnCtl(sscId, userId);
        // The flag is cached as the string "true" or "false", even when the query below finds no
        // groups.
        pageCache.put("groupOwnCtl", String.valueOf(ownCtl));
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("createorg", "=", sscId));
        filters.add(new QFilter("isgroup", "=", "0"));
        if (ownCtl) {
            filters.add(new QFilter("entryentity.userfield", "=", userId));
        }
        DynamicObjectCollection groups = QueryServiceHelper.query("task_usergroup", "id,name",
                filters.toArray(new QFilter[0]), "id");
        // Duplicate ids in the result are skipped, so each group is listed once, with the name of
        // its first row and in the id order the query sorted by.
        List<String> seen = new ArrayList<>(groups.size());
        for (DynamicObject group : groups) {
            String id = group.getString("id");
            if (seen.contains(id)) {
                continue;
            }
            seen.add(id);
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(group.getString("name")));
            item.setValue(id);
            items.add(item);
        }
        return items;
    }

    /**
     * Empties the leave and overtime entries of the screen.
     */
    public static void cleanEntryEntity(IDataModel model) {
        model.deleteEntryData(OFF_ENTRY);
        model.deleteEntryData(OVER_ENTRY);
    }

    /**
     * Fills the leave and overtime entries with the user's time entries of the day (rows of
     * SscWorkCalendarApi.getData at employee level); times are kept as seconds from midnight.
     */
    public static void setSingleDaySetOfUser(DynamicObjectCollection userCols, String date, String groupId, String uid,
            IDataModel model) {
        // The entries are cleared first, so rows of a previously shown day never survive, even
        // when no row matches.
        cleanEntryEntity(model);
        for (DynamicObject row : userCols) {
            // Only rows of the given user and day pass; the day is compared as a yyyy-MM-dd
            // string, so the time part of the stored date is ignored.
            if (!uid.equals(row.getString("dateentry.user"))
                    || !date.equals(new SimpleDateFormat("yyyy-MM-dd").format(row.getDate("dateentry.date")))) {
                continue;
            }
            String timeType = row.getString("dateentry.timeentry.timetype");
            String begin = row.getString("dateentry.timeentry.begintimeam");
            String end = row.getString("dateentry.timeentry.endtimeam");
            // Time types other than leave and overtime give null and are skipped below.
            String entry = SscTimeType.OFFTIME.getValue().equals(timeType) ? "offtime"
                    : SscTimeType.OVERTIME.getValue().equals(timeType) ? "overtime" : null;
            // A blank begin time skips the row, while the end time is only checked for null.
            if (entry == null || begin == null || end == null || begin.trim().isEmpty()) {
                continue;
            }
            // createNewEntryRow returns the new row's index, which points both setValue calls at
            // that row; for example, the first leave row fills offtimestart and offtimeend at
            // index 0.
            int index = model.createNewEntryRow(entry + "entryentity");
            model.setValue(entry + "start", SscWorkCalendarUtil.getTimeShow(begin), index);
            model.setValue(entry + "end", SscWorkCalendarUtil.getTimeShow(end), index);
        }
    }

    /**
     * The user's stored leave and overtime intervals ("HH:mm-HH:mm") of the day, by time type.
     */
    public static Map<String, List<String>> getSingleDaySetOfUser(String orgId, String groupId, Date date, String uid) {
        Map<String, List<String>> timeMap = new HashMap<>(4);
        // A missing user or date gives an empty map and no query.
        if (uid == null || uid.isEmpty() || date == null) {
            return timeMap;
        }
        // uid must be numeric or Long.parseLong throws; the query is limited to that single user.
        DynamicObjectCollection userCols = SscWorkCalendarApi.getData(orgId, groupId, date,
                Collections.singletonList(Long.parseLong(uid)));
        for (DynamicObject row : userCols) {
            String timeType = row.getString("dateentry.timeentry.timetype");
            if (SscTimeType.OFFTIME.getValue().equals(timeType) || SscTimeType.OVERTIME.getValue().equals(timeType)) {
                // Intervals are appended in query row order under the time type's value; a type
                // without rows gets no key at all rather than an empty list.
                timeMap.computeIfAbsent(timeType, p -> new ArrayList<>()).add(row.getString("dateentry.timeentry.begintimeam")
                        + "-" + row.getString("dateentry.timeentry.endtimeam"));
            }
        }
        return timeMap;
    }
}

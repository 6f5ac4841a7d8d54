/*
 * Reads the shared-centre work calendar at three levels (centre, user group, employee) and decides
 * who in a group works today. getData builds one filter for a level and a date. getPersonWorkList
 * calls it for the group, then for the centre as a fallback, then once per person. firstType then
 * takes the date type of each result.
 */
package kd.ssc.task.common.workcalendar;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.enums.workcalendar.SscDateType;
import kd.ssc.enums.workcalendar.SscLevelType;
import kd.ssc.task.formplugin.pojo.PersonInfo;
import kd.ssc.task.formplugin.util.SscWorkCalendarLoadService;

/**
 * 工作日历查询：某天共享中心、用户组或员工的日期与时间分录，以及用户组人员今天是否上班
 */
public class SscWorkCalendarApi {

    /**
     * Selects date-entry and nested time-entry fields, so one calendar date yields one row per
     * time entry.
     */
    private static final String SELECT = "id,dateentry.id,dateentry.level,dateentry.ssc,dateentry.usergroup,dateentry.user,"
            + "dateentry.date,dateentry.datetype,dateentry.timeentry.timetype,dateentry.timeentry.begintimeam,"
            + "dateentry.timeentry.endtimeam,dateentry.timeentry.begintimepm,dateentry.timeentry.endtimepm";

    /**
     * The day's rows (one per time entry) of the centre (no group), of the group (no users) or of
     * the given users in the group.
     */
    public static DynamicObjectCollection getData(String orgId, String groupId, Date date, List<Long> userIds) {
        // orgId must be a numeric string, or Long.parseLong throws.
        QFilter filter = new QFilter("dateentry.ssc", "=", Long.parseLong(orgId));
        filter.and(new QFilter("dateentry.date", "=", date));
        // An empty group id selects centre-level entries, whose group and user ids are 0.
        if (StringUtils.isEmpty(groupId)) {
            filter.and(new QFilter("dateentry.usergroup", "=", 0L));
            filter.and(new QFilter("dateentry.user", "=", 0L));
            filter.and(new QFilter("dateentry.level", "=", SscLevelType.SSCCENTER.getValue()));
        } else if (userIds == null) {
            filter.and(new QFilter("dateentry.usergroup", "=", Long.parseLong(groupId)));
            filter.and(new QFilter("dateentry.user", "=", 0L));
            filter.and(new QFilter("dateentry.level", "=", SscLevelType.GROUP.getValue()));
        } else {
            filter.and(new QFilter("dateentry.usergroup", "=", Long.parseLong(groupId)));
            filter.and(new QFilter("dateentry.user", "in", userIds));
            filter.and(new QFilter("dateentry.level", "=", SscLevelType.EMPLOYEE.getValue()));
        }
        // Ordered by user, then time-entry sequence, so each user's rows are adjacent and in time
        // order.
        return QueryServiceHelper.query("ssc_workcalendarsetting", SELECT, new QFilter[] {filter},
                "dateentry.user,dateentry.timeentry.seq");
    }

    /**
     * The group's enabled people; one works today when today's type of the person (own entry, else
     * the group's, else the centre's) is a work day or half work day.
     */
    public static List<PersonInfo> getPersonWorkList(String orgId, String groupId) {
        // A missing centre or group gives an immutable empty list.
        if (StringUtils.isEmpty(orgId) || StringUtils.isEmpty(groupId)) {
            return Collections.emptyList();
        }
        List<PersonInfo> persons = SscWorkCalendarLoadService.getUserListByGroupId(groupId);
        Date today;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Formatting and then parsing with yyyy-MM-dd drops the time, leaving today at 00:00
            // in the default time zone for the date filter.
            today = sdf.parse(sdf.format(new Date()));
        } catch (java.text.ParseException e) {
            // If parsing fails, the people are returned with their work status unset.
            return persons;
        }
        // The default type comes from the group's entry for today, or from the centre's entry when
        // the group has none.
        String defaultType = firstType(getData(orgId, groupId, today, null));
        if (defaultType == null) {
            defaultType = firstType(getData(orgId, null, today, null));
        }
        for (PersonInfo person : persons) {
            // One query per person. A person without an own entry takes the default; if no level
            // has an entry, the type stays null and the status becomes false.
            String type = firstType(getData(orgId, groupId, today, Collections.singletonList(person.getUid())));
            type = type == null ? defaultType : type;
            // Full work days and both half work days count as working.
            person.setWorkStatus(SscDateType.WORKDATE.getValue().equals(type) || SscDateType.HALFWORKDATEAM.getValue().equals(type)
                    || SscDateType.HALFWORKDATEPM.getValue().equals(type));
        }
        return persons;
    }

    /**
     * Returns the date type of the first row, or null for no rows. Every row of one date entry
     * carries the same date type.
     */
    private static String firstType(DynamicObjectCollection rows) {
        for (DynamicObject row : rows) {
            return row.getString("dateentry.datetype");
        }
        return null;
    }
}

/*
 * Builds a map from "yyyy-MM-dd" day strings to ExceptionalDate entries that give the special
 * working status of days for one country over a period. It first picks one enabled working_plan
 * whose validity covers the whole requested range, preferring a system plan and otherwise the most
 * recently created one. It then loads that plan and expands each special-date row into one entry
 * per calendar day. Working and rest days are recorded directly; half working days also record
 * whether the morning is worked, found by comparing the plan's start time with the given morning
 * end time.
 */
package kd.ssc.task.workcalendar;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.i18n.api.enums.DateType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.workcalendar.pojo.ExceptionalDate;

/**
 * 工作计划辅助类，可以设置特殊日期的工作状态
 */
public class WorkingPlanHelper {
    private static final String ENTITY_NAME = "working_plan";
    private static final String FIELD_ID = "id";
    private static final String FIELD_IS_SYSTEM = "issystem";
    private static final String FIELD_CREATE_TIME = "createtime";
    private static final String ENABLE_FLAG = "1";

    /**
     * Returns an empty map, never null, when no plan matches or the plan has no special-date rows;
     * endWorkTimeAm is only read for half working days.
     */
    public static Map<String, ExceptionalDate> queryWorkingPlanExceptionalDate(Long countryId, Date startDate, Date endDate, String endWorkTimeAm) {
        Map<String, ExceptionalDate> exceptionalDateMap = new HashMap<>();
        Long workingPlanId = queryWorkingPlanId(countryId, startDate, endDate);
        if (workingPlanId == 0) { //查询不到，直接返回空
            return exceptionalDateMap;
        }
        // The query only supplies the id; the special dates come from the cached plan's
        // entryentity1 rows.
        DynamicObject workingPlan = BusinessDataServiceHelper.loadSingleFromCache(workingPlanId, ENTITY_NAME);
        DynamicObjectCollection specialDateColl = workingPlan.getDynamicObjectCollection("entryentity1");
        if (specialDateColl.isEmpty()) {
            return exceptionalDateMap;
        }
        for (DynamicObject specialDate : specialDateColl) {
            processSpecialDate(specialDate, endWorkTimeAm, exceptionalDateMap);
        }
        return exceptionalDateMap;
    }

    /**
     * Each day is put into the shared map by its date string, so a later row that overlaps a day
     * overwrites the earlier entry. A start date after the end date adds nothing, and a
     * non-numeric datetype1 makes parseInt throw NumberFormatException.
     */
    public static void processSpecialDate(DynamicObject specialDate, String endWorkTimeAm, Map<String, ExceptionalDate> exceptionalDateMap) {
        Date startValidDate = specialDate.getDate("date1");
        Date endValidDate = specialDate.getDate("enddate1");

        // Both ends are truncated to midnight so the loop compares whole days and includes the end
        // day; a start at 10:00 and an end at 09:00 on the same date would otherwise add nothing.
        GregorianCalendar calendar = initCalendar(startValidDate);
        GregorianCalendar endCal = initCalendar(endValidDate);

        String dateTypeStr = specialDate.getString("datetype1");
        DateType dateType = DateType.getByCode(Integer.parseInt(dateTypeStr));
        DynamicObject workingHours = specialDate.getDynamicObject("hours1");

        while (!calendar.after(endCal)) {
            String formattedDate = formatDate(calendar);
            ExceptionalDate exceptionalDate = new ExceptionalDate();
            exceptionalDate.setDateStr(formattedDate);

            // Date types other than these three fall through, so such days get no entry.
            switch (dateType) {
                case WORKING:
                    handleWorkingDay(exceptionalDate, exceptionalDateMap, formattedDate);
                    break;
                case REST_DAY:
                    handleRestDay(exceptionalDate, exceptionalDateMap, formattedDate);
                    break;
                case HALF_WORKING:
                    handleHalfWorkingDay(exceptionalDate, workingHours, endWorkTimeAm, exceptionalDateMap, formattedDate);
                    break;
            }
            calendar.add(GregorianCalendar.DATE, 1);
        }
    }

    private static GregorianCalendar initCalendar(Date date) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        calendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
        calendar.set(GregorianCalendar.MINUTE, 0);
        calendar.set(GregorianCalendar.SECOND, 0);
        calendar.set(GregorianCalendar.MILLISECOND, 0);
        return calendar;
    }

    private static String formatDate(GregorianCalendar calendar) {
        // Converts with the system default zone, the same zone the GregorianCalendar was created
        // in, so the midnight instant maps back to the same date.
        LocalDate localDate = calendar.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        return localDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
    }

    private static void handleWorkingDay(ExceptionalDate exceptionalDate, Map<String, ExceptionalDate> map, String formattedDate) {
        exceptionalDate.setDateType(DateType.WORKING);
        map.put(formattedDate, exceptionalDate);
    }

    private static void handleRestDay(ExceptionalDate exceptionalDate, Map<String, ExceptionalDate> map, String formattedDate) {
        exceptionalDate.setDateType(DateType.REST_DAY);
        map.put(formattedDate, exceptionalDate);
    }

    private static void handleHalfWorkingDay(ExceptionalDate exceptionalDate, DynamicObject workingHours, String endWorkTimeAm, Map<String, ExceptionalDate> map, String formattedDate) {
        // A half working day is left out of the map when the plan has no working hours or the
        // hours have no entries; only the first entry is used.
        if (workingHours == null) return;
        DynamicObjectCollection workingHoursEntry = workingHours.getDynamicObjectCollection("entryentity");
        if (workingHoursEntry == null || workingHoursEntry.isEmpty()) return;

        DynamicObject hoursEntry = workingHoursEntry.get(0);
        Integer startTime = hoursEntry.getInt("starttime");
        // starttime is seconds after midnight; for example 30600 gives 30600/3600 = 8 hours and
        // 30600%3600/60 = 30 minutes, so "08:30".
        String workTimeBegin = String.format("%02d:%02d", startTime / 3600, startTime % 3600 / 60);
        // String comparison, which follows time order only when endWorkTimeAm is also zero-padded
        // HH:mm; with "12:00" against "08:30" the result is true, so the morning is worked.
        boolean isAmWork = endWorkTimeAm.compareTo(workTimeBegin) > 0;

        exceptionalDate.setAmWork(isAmWork);
        exceptionalDate.setDateType(DateType.HALF_WORKING);
        map.put(formattedDate, exceptionalDate);
    }

    /**
     * 查询工作日计划
     */
    private static Long queryWorkingPlanId(Long countryId, Date startDate, Date endDate) {
        // The plan must start on or before startDate and end on or after endDate, so a plan that
        // covers only part of the range is not found.
        QFilter[] filters = buildQueryFilters(countryId, startDate, endDate);
        DynamicObjectCollection workingPlans = executeQuery(filters);
        return extractWorkingPlanId(workingPlans);
    }

    private static QFilter[] buildQueryFilters(Long countryId, Date startDate, Date endDate) {
        QFilter enableFilter = new QFilter("enable", "=", ENABLE_FLAG);
        QFilter countryIdFilter = new QFilter("countryid", "=", countryId);
        QFilter startDateFilter = new QFilter("startdate", "<=", startDate);
        QFilter endDateFilter = new QFilter("enddate", ">=", endDate);

        return new QFilter[]{enableFilter, countryIdFilter, startDateFilter, endDateFilter};
    }

    private static DynamicObjectCollection executeQuery(QFilter[] filters) {
        String selectFields = FIELD_ID + "," + FIELD_IS_SYSTEM;
        // Newest first, which makes the first row the most recently created plan for the fallback
        // in extractWorkingPlanId.
        String orderBy = FIELD_CREATE_TIME + " desc";

        return QueryServiceHelper.query(ENTITY_NAME, selectFields, filters, orderBy);
    }

    private static Long extractWorkingPlanId(DynamicObjectCollection workingPlans) {
        // 查询不到，直接返回0
        if (workingPlans == null || workingPlans.isEmpty()) {
            // 0 is the not-found value the caller checks for.
            return 0L;
        }
        // 唯一一个，直接返回
        if (workingPlans.size() == 1) {
            return workingPlans.get(0).getLong(FIELD_ID);
        }
        // 到了这，必然有个以上，先判断是否有系统的
        for (DynamicObject plan : workingPlans) {
            // In created-time-descending order, the first system plan found is the newest one.
            if (plan.getBoolean(FIELD_IS_SYSTEM)) {
                return plan.getLong(FIELD_ID);
            }
        }
        // 没有系统的，直接取第一个
        return workingPlans.get(0).getLong(FIELD_ID);
    }
}

/*
 * Computes working time for shared-service jobs from a work calendar loaded once per instance. The
 * constructor reads the monthly work-period records for one share center and a month range, keeps
 * the newest record per owner and month, and caches each owner's daily periods under a key of
 * center, optional group and optional user, with each day rewritten as a yyyyMMdd number.
 * calWorkTime and calWorkTimeSecond look up a job's list by that key, shift both instants into the
 * center's time zone, and sum work minutes over the days between them. They trim the first and
 * last day with getStartDayWorkPeriod and getEndDayWorkPeriod, working on copies made by
 * clonePeriod. Times of day are handled as HHmm numbers, so 09:30 becomes 930, and the period
 * start and end values are compared directly against them.
 */
package kd.ssc.task.common.workcalendar;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.formplugin.pojo.workcalendar.DailyWorkPeriod;
import kd.ssc.task.util.DateUtil;
import kd.ssc.task.util.ObjectCloneUtil;
import kd.ssc.task.workcalendar.pojo.SimpleJob;

public class CalWorkDateUtil {
    /**
     * Calendar cache keyed as sscId[-userGroup][-userId], with each DailyWorkPeriod's day already
     * rewritten to yyyyMMdd. Lookups return these lists themselves, and getSubDailyWorkPeriods
     * re-sorts them in place.
     */
    private Map<String, List<DailyWorkPeriod>> userDailyWorkPeriodMap;
    /**
     * Time zone number of the share center's org, or an empty string when the org or its time zone
     * is absent; it is passed to every DateUtil.changeTimeZone call.
     */
    private String timeZoneNumber;
    private static final Log log = LogFactory.getLog(CalWorkDateUtil.class);

    public static CalWorkDateUtil getInstance(long shareCenterId, Date startDate,Date endDate,String type){
        return new CalWorkDateUtil(shareCenterId,startDate,endDate,type);
    }
    /**
     * Both queries run here, so every lookup works on data fixed at construction. A null type
     * throws at type.equals, and an unrecognised type adds no user or group condition.
     */
    public CalWorkDateUtil(long shareCenterId,Date startDate,Date endDate,String type){
        iniCalendar(shareCenterId,startDate,endDate,type);
        initTimeZone(shareCenterId);
    }
    private void iniCalendar(long centerId,Date startDate,Date endDate,String type){
        QFilter filter = new QFilter("monthofyear", QCP.in, WorkCalendarTaskUtil.getMonthOfYear(startDate,endDate));
        filter.and(new QFilter("sscId",QCP.equals,centerId));
        // "user" needs both a user and a group, "group" needs a group but no user, and "ssc" needs
        // neither, so each type loads one level of calendar.
        if(type.equals("user")){
            filter.and(new QFilter("user",QCP.large_than,0));
            filter.and(new QFilter("usergroup",QCP.large_than,0));
        }else if(type.equals("group")){
            filter.and(new QFilter("user",QCP.equals,0));
            filter.and(new QFilter("usergroup",QCP.large_than,0));
        }else if(type.equals("ssc")){
            filter.and(new QFilter("user",QCP.equals,0));
            filter.and(new QFilter("usergroup",QCP.equals,0));
        }
        // The database ordering is lost when the rows are collected into a map below, which is why
        // the result is sorted by month again afterwards.
        DynamicObjectCollection monthlyWorkPeriods = QueryServiceHelper.query("ssc_userworkperiod","id,sscid,usergroup,user,monthofyear,monthlyworkperiod_tag", filter.toArray(),"monthofyear asc");

        // keep the record with the largest id per center, group, user and month, ordered by month
        Collection<DynamicObject> sortedDistinctWorkPeriods = monthlyWorkPeriods.stream().collect(Collectors.toMap(n -> n.getString("sscid") + "-" + n.getLong("usergroup") + "-" + n.getLong("user") + "-" + n.getLong("monthofyear"), Function.identity(), (o1, o2) -> {
            // When the same key appears twice, for example with ids 7 and 9, the record with id 9
            // survives.
            if (o1.getLong("id") > o2.getLong("id")) {
                return o1;
            }
            return o2;
        })).values().stream().sorted(Comparator.comparingLong(n -> n.getLong("monthofyear"))).collect(Collectors.toList());

        userDailyWorkPeriodMap = new HashMap(16);
        StringBuilder sBuilder = new StringBuilder();
        // Records are handled in ascending month order, so each key's list is appended month after
        // month.
        sortedDistinctWorkPeriods.forEach(monthlyPeriod->{
            long sscId = monthlyPeriod.getLong("sscid");
            long userGroup = monthlyPeriod.getLong("usergroup");
            long userId = monthlyPeriod.getLong("user");
            Long monthOfYear = monthlyPeriod.getLong("monthofyear");
            // These deserialized objects are mutated below (their day is overwritten) and then
            // stored in the cache.
            List<DailyWorkPeriod> monthlyWorkPeriod = SerializationUtils.fromJsonStringToList(monthlyPeriod.getString("monthlyworkperiod_tag"), DailyWorkPeriod.class);
            // key format: sscId[-userGroup][-userId]
            sBuilder.append(sscId);
            if(userGroup>0){
                sBuilder.append('-').append(userGroup);
            }
            if(userId>0){
                sBuilder.append('-').append(userId);
            }
            String mapKey = sBuilder.toString();
            // The builder is cleared here because the same builder is reused for every day number
            // inside the nested loop.
            sBuilder.setLength(0);
            if(!userDailyWorkPeriodMap.containsKey(mapKey)){
                userDailyWorkPeriodMap.put(mapKey,new ArrayList(10));
            }
            // turn the day of month into a full yyyyMMdd number
            monthlyWorkPeriod.forEach(dailyPeriod->{
                int day = dailyPeriod.getDay();
                sBuilder.append(monthOfYear);
                // With monthOfYear 202403, day 5 becomes "20240305" and day 12 becomes "20240312",
                // giving 20240305 and 20240312.
                if(dailyPeriod.getDay()<10){
                    sBuilder.append('0');
                }
                sBuilder.append(day);
                day=Integer.parseInt(sBuilder.toString());
                dailyPeriod.setDay(day);
                userDailyWorkPeriodMap.get(mapKey).add(dailyPeriod);
                sBuilder.setLength(0);
            });
        });
    }

    private void initTimeZone(long shareCenterId){
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_org",
                "timezone.number as timezone_number",
                new QFilter[]{new QFilter("id", QCP.equals, shareCenterId)});
        // The empty-string default below means changeTimeZone never receives a null zone.
        if (dynamicObject != null) {
            timeZoneNumber = dynamicObject.getString("timezone_number");
        }
        if (timeZoneNumber == null) {
            timeZoneNumber = "";
        }
    }

    /**
     * Returns work minutes between the two instants, or 0 when either instant is null, receiveTime
     * is after now, or the job's key has no cached calendar.
     */
    public long calWorkTime(SimpleJob simpleJob, Date receiveTime, Date now){
        if(receiveTime ==null || now ==null || receiveTime.after(now)){
            return 0;
        }
        List<DailyWorkPeriod> dailyWorkPeriods = getDailyWorkPeriods(simpleJob);
        if(dailyWorkPeriods ==null || dailyWorkPeriods.isEmpty()){
            return 0;
        }
        receiveTime = DateUtil.changeTimeZone(receiveTime, timeZoneNumber);
        now = DateUtil.changeTimeZone(now, timeZoneNumber);
        // Receiving at 2024-03-05 09:30 formats as "20240305 0930", so startDay is 20240305 and
        // startTime is 930.
        String startDate = DateUtil.format(receiveTime, "yyyyMMdd HHmm");
        int startDay = Integer.parseInt(startDate.split(" ")[0]);
        int startTime = Integer.parseInt(startDate.split(" ")[1]);

        String endDate = DateUtil.format(now, "yyyyMMdd HHmm");
        int endDay = Integer.parseInt(endDate.split(" ")[0]);
        int endTime = Integer.parseInt(endDate.split(" ")[1]);

        long totalWorkMinutes =0;
        for (DailyWorkPeriod dailyWorkPeriod : dailyWorkPeriods) {
            int day = dailyWorkPeriod.getDay();
            // Only entries inside the inclusive day range count, and because each entry is tested
            // on its own, the list order does not matter here.
            if ((startDay <= day && day <= endDay)) {
                // The trimming helpers remove from and write into the list and maps they get, so
                // they are given a copy rather than the cached periods.
                List<Map<String,Integer>> workPeriodsBak = clonePeriod(dailyWorkPeriod.getWorkPeriods());
                if (workPeriodsBak.isEmpty()) {
                    continue;
                }
                // When start and end fall on the same day, both trims apply in turn. For example,
                // 930 to 1100 against 900-1200 and 1300-1800 leaves only 930-1100.
                if (day == startDay) {
                    workPeriodsBak = getStartDayWorkPeriod(startTime, workPeriodsBak);
                }
                // Null means no working time remains on that day after the trim, so the day adds
                // nothing.
                if (workPeriodsBak == null) {
                    continue;
                }
                if (day == endDay) {
                    workPeriodsBak = getEndDayWorkPeriod(endTime, workPeriodsBak);
                }
                if (workPeriodsBak == null) {
                    continue;
                }
                totalWorkMinutes+=workPeriodsBak.stream().mapToInt(period -> WorkCalendarTaskUtil.getMinutes(period.get("start") + "", period.get("end") + "")).sum();
            }
        }
        return totalWorkMinutes;
    }
    /**
     * Same walk as calWorkTime, but the result is in seconds. The seconds of both instants are
     * used to correct the minute-level total.
     */
    public long calWorkTimeSecond(SimpleJob simpleJob, Date beginDate, Date endDate){
        if(beginDate ==null || endDate ==null || beginDate.after(endDate)){
            return 0;
        }
        List<DailyWorkPeriod> dailyWorkPeriods = getDailyWorkPeriods(simpleJob);
        if(dailyWorkPeriods ==null || dailyWorkPeriods.isEmpty()){
            return 0;
        }
        beginDate = DateUtil.changeTimeZone(beginDate, timeZoneNumber);
        endDate = DateUtil.changeTimeZone(endDate, timeZoneNumber);

        String beginDateStr = DateUtil.format(beginDate, "yyyyMMdd HHmm ss");
        int startDay = Integer.parseInt(beginDateStr.split(" ")[0]);
        int startTime = Integer.parseInt(beginDateStr.split(" ")[1]);
        int startSecond = Integer.parseInt(beginDateStr.split(" ")[2]);

        String endDateStr = DateUtil.format(endDate, "yyyyMMdd HHmm ss");
        int endDay = Integer.parseInt(endDateStr.split(" ")[0]);
        int endTime = Integer.parseInt(endDateStr.split(" ")[1]);
        int endSecond = Integer.parseInt(endDateStr.split(" ")[2]);
        log.info("精确到秒的计算：开始时间{}，结束时间{}",beginDateStr,endDateStr);
        long totalWorkMinutes =0;
        // These flags record whether each instant falls inside a working period, because only then
        // do its seconds change the total.
        boolean beginDayInWork = false;
        boolean endDayInWork = false;
        // Narrows the cached list to the day range by binary search. As a side effect, this sorts
        // the cached list in place by day.
        List<DailyWorkPeriod> subDailyWorkPeriods = getSubDailyWorkPeriods(dailyWorkPeriods, startDay, endDay);
        if(subDailyWorkPeriods.isEmpty()){
            return 0;
        }
        for (DailyWorkPeriod dailyWorkPeriod : subDailyWorkPeriods) {
            int day = dailyWorkPeriod.getDay();
            List<Map<String, Integer>> workPeriods = clonePeriod(dailyWorkPeriod.getWorkPeriods());
            if (workPeriods.isEmpty()) {
                continue;
            }
            if (day == startDay) {
                workPeriods = getStartDayWorkPeriod(startTime, workPeriods);
                if(workPeriods==null){
                    continue;
                }
                // This is true only when the start lies inside a remaining period. It is false
                // when the start came before the first period, or in a gap that the trim skipped
                // past.
                beginDayInWork = isWorkTime(startTime, workPeriods);
            }
            if (day == endDay) {
                workPeriods = getEndDayWorkPeriod(endTime, workPeriods);
                if(workPeriods==null){
                    continue;
                }
                endDayInWork = isWorkTime(endTime, workPeriods);
            }
            totalWorkMinutes+=workPeriods.stream().mapToInt(period -> WorkCalendarTaskUtil.getMinutes(period.get("start") + "", period.get("end") + "")).sum();
        }
        // The start minute is counted in full, so its elapsed seconds are taken off, and the end
        // minute's seconds are added back. For example, from 10:00:20 to 10:05:40 inside 900-1200,
        // if getMinutes gives 5 for 1000-1005, the result is 300 - 20 + 40 = 320.
        long totalWorkSeconds = totalWorkMinutes * 60L;
        if(beginDayInWork){
            totalWorkSeconds -= startSecond;
        }
        if(endDayInWork){
            totalWorkSeconds += endSecond;
        }
        log.info("计算具体秒数："+totalWorkSeconds);
        // The subtraction can make the total negative (for example a start and end in the same
        // minute), so the result is clamped at 0.
        totalWorkSeconds = Math.max(0,totalWorkSeconds);
        return totalWorkSeconds;
    }

    /**
     * Two binary searches find the first entry with day >= beginDay and the last entry with day <=
     * endDay. For days 20240301, 20240304, 20240305 and 20240308 with a range of 20240302 to
     * 20240305, this gives indexes 1 to 2.
     */
    private List<DailyWorkPeriod> getSubDailyWorkPeriods(List<DailyWorkPeriod> dailyWorkPeriods, int beginDay, int endDay) {
        dailyWorkPeriods.sort(Comparator.comparingInt(DailyWorkPeriod::getDay));
        int low = 0; int high = dailyWorkPeriods.size() - 1;
        int fromIndex = -1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            int midDay = dailyWorkPeriods.get(mid).getDay();
            if(midDay<beginDay){
                low = mid + 1;
            }else{
                fromIndex = mid;
                high = mid - 1;
            }
        }
        // No entry is on or after beginDay.
        if(fromIndex==-1){
            return Collections.emptyList();
        }
        low = fromIndex; high = dailyWorkPeriods.size() - 1;
        int toIndex = -1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            int midDay = dailyWorkPeriods.get(mid).getDay();
            if(midDay<=endDay){
                toIndex = mid;
                low = mid + 1;
            }else{
                high = mid - 1;
            }
        }
        // The first candidate entry is already past endDay.
        if(toIndex == -1){
            return Collections.emptyList();
        }
        // The returned subList is a view over the cached list, not a separate list.
        return dailyWorkPeriods.subList(fromIndex, toIndex+1);
    }

    /**
     * Checks whether an HHmm value falls inside some period, with both ends inclusive. It first
     * rejects values before the earliest start or after the latest end, and it sorts the given
     * list in place.
     */
    private boolean isWorkTime(int timeMinutes,List<Map<String, Integer>> workPeriods){
        if(workPeriods==null){
            return false;
        }
        workPeriods.sort(Comparator.comparing(period -> period.get("start")));
        Map<String, Integer> firstPeriodsOfDay = workPeriods.get(0);
        Map<String, Integer> lastPeriodsOfDay = workPeriods.get(workPeriods.size() - 1);
        int start;
        int end;
        if(timeMinutes < firstPeriodsOfDay.get("start")||timeMinutes>lastPeriodsOfDay.get("end")){
            return false;
        }else{
            for (Map<String, Integer> workPeriod : workPeriods) {
                start = workPeriod.get("start");
                end = workPeriod.get("end");
                if(start<=timeMinutes&&end>=timeMinutes){
                    return true;
                }
            }
            return false;
        }
    }
    /**
     * Builds the same key as iniCalendar, leaving out a group or person id that is 0 or below. It
     * returns the cached list itself, or null when that owner has no calendar.
     */
    public List<DailyWorkPeriod> getDailyWorkPeriods(SimpleJob simpleJob) {
        StringBuilder sBuilder  = new StringBuilder();
        long sscId = simpleJob.getShareCenterId();
        long userGroup = simpleJob.getUserGroupId();
        long userId = simpleJob.getPersonId();
        sBuilder.append(sscId);
        if(userGroup>0){
            sBuilder.append('-').append(userGroup);
        }
        if(userId>0){
            sBuilder.append('-').append(userId);
        }
        return userDailyWorkPeriodMap.get(sBuilder.toString());
    }

    /**
     * Cuts a day's periods so they begin at startTime, changing the given list and its maps. It
     * returns null when startTime is after the last end, and the list unchanged when startTime is
     * before the first start. For example, 1230 against 900-1200 and 1300-1800 leaves only
     * 1300-1800, while 1000 gives 1000-1200 and 1300-1800.
     */
    public List<Map<String,Integer>> getStartDayWorkPeriod(int startTime, List<Map<String,Integer>> workPeriods) {
        workPeriods.sort(Comparator.comparing(n -> n.get("start")));
        Map<String, Integer> firstPeriodsOfDay = workPeriods.get(0);
        Map<String, Integer> lastPeriodsOfDay = workPeriods.get(workPeriods.size() - 1);
        int start ;
        int end ;
        if(startTime>lastPeriodsOfDay.get("end")){
            return null;
        }else if(startTime<firstPeriodsOfDay.get("start")){
            return workPeriods;
        }else{
            int len = workPeriods.size();
            for (int i =0;i<len;i++) {
                Map<String, Integer> period = workPeriods.get(i);
                start = period.get("start");
                end = period.get("end");
                // After a removal the next period shifts into index i, so i is stepped back to
                // check it.
                if(startTime>end){
                    workPeriods.remove(period);
                    i--;
                    len = workPeriods.size();
                }else if(startTime>=start){
                    // This is the period containing startTime. Later periods start after it and
                    // are left alone.
                    workPeriods.get(i).put("start", startTime);
                }
            }
            return workPeriods;
        }
    }

    /**
     * Mirror of getStartDayWorkPeriod for the last day. For example, 1100 against 900-1200 and
     * 1300-1800 gives 900-1100, and anything before 900 returns null.
     */
    private List<Map<String,Integer>> getEndDayWorkPeriod(int endTime, List<Map<String,Integer>> workPeriods){
        workPeriods.sort(Comparator.comparing(n -> n.get("start")));
        Map<String, Integer> firstPeriodsOfDay = workPeriods.get(0);
        Map<String, Integer> lastPeriodsOfDay = workPeriods.get(workPeriods.size() - 1);
        int start ;
        int end ;
        if(endTime<firstPeriodsOfDay.get("start")){
            return null;
        }else if(endTime>lastPeriodsOfDay.get("end")){
            return workPeriods;
        }else{
            int len = workPeriods.size();
            for (int i =0;i<len;i++) {
                Map<String, Integer> period = workPeriods.get(i);
                start = period.get("start");
                end = period.get("end");
                // Periods starting after endTime are dropped, with the index stepped back as in
                // the start-day trim.
                if(endTime<start){
                    workPeriods.remove(period);
                    i--;
                    len = workPeriods.size();
                }else if(endTime<=end){
                    workPeriods.get(i).put("end", endTime);
                }
            }
        }
        return workPeriods;
    }

    /**
     * Sums work minutes, in list order, over at most dayNum entries whose day is on or after
     * startTime's day, and trims the first day to its time. No time zone conversion is applied
     * here.
     */
    public int getWorkMinutesOfSomeDay(List<DailyWorkPeriod> dailyWorkPeriods, Date startTime,int dayNum){
        int totalWorkMinutes=0;
        if(dailyWorkPeriods==null||dailyWorkPeriods.isEmpty()){
            return 0;
        }
        String startDate = DateUtil.format(startTime, "yyyyMMdd HHmm");
        int day = Integer.parseInt(startDate.split(" ")[0]);
        int time = Integer.parseInt(startDate.split(" ")[1]);
        int size = dailyWorkPeriods.size();
        // For example, with dayNum 2 and entries for days 4, 5 and 6 while starting on day 5, day
        // 4 is skipped and days 5 and 6 use up the allowance.
        size = size>dayNum?dayNum:size;
        for (DailyWorkPeriod dailyWorkPeriod : dailyWorkPeriods) {
            int theDay = dailyWorkPeriod.getDay();
            if(day>theDay||size<1){
                continue;
            }
            // The count drops before the empty-period check, so an entry with no periods still
            // uses one of the dayNum slots.
            size--;
            List<Map<String,Integer>> workPeriodsBak = clonePeriod(dailyWorkPeriod.getWorkPeriods());
            if (workPeriodsBak.isEmpty()) {
                continue;
            }
            if (day == theDay) {
                workPeriodsBak = getStartDayWorkPeriod(time, workPeriodsBak);
            }
            if (workPeriodsBak == null) {
                continue;
            }
            totalWorkMinutes+=workPeriodsBak.stream().mapToInt(period -> WorkCalendarTaskUtil.getMinutes(period.get("start") + "", period.get("end") + "")).sum();
        }
        return totalWorkMinutes;
    }

    /**
     * Walks the periods from startDate until the running work total passes waitMin, then builds
     * the moment inside that period. It returns startDate when the list is empty, the total never
     * passes waitMin, or parsing fails. No time zone conversion is applied here.
     */
    public Date getNextWorkTime(List<DailyWorkPeriod> dailyWorkPeriods, Date startDate, int waitMin){
        if(dailyWorkPeriods==null||dailyWorkPeriods.isEmpty()){
            return startDate;
        }
        int totalWorkMinutes=0;
        String date = DateUtil.format(startDate, "yyyyMMdd HHmm");
        int startDay = Integer.parseInt(date.split(" ")[0]);;
        int startTime = Integer.parseInt(date.split(" ")[1]);
        String theDay = "";
        Map<String,Integer> thePeriod = new HashMap<>(2);
        boolean flag = true;
        for (DailyWorkPeriod dailyWorkPeriod : dailyWorkPeriods) {
            if(!flag){
                break;
            }
            int day = dailyWorkPeriod.getDay();
            if(day<startDay){
                continue;
            }
            List<Map<String,Integer>> workPeriodsBak = clonePeriod(dailyWorkPeriod.getWorkPeriods());
            if (workPeriodsBak.isEmpty()) {
                continue;
            }
            if (day == startDay) {
                workPeriodsBak = getStartDayWorkPeriod(startTime, workPeriodsBak);
            }
            if (workPeriodsBak == null) {
                continue;
            }
            for (Map<String, Integer> period : workPeriodsBak) {
                totalWorkMinutes+=WorkCalendarTaskUtil.getMinutes(period.get("start") + "",period.get("end") + "");
                // The comparison is strict, so a total exactly equal to waitMin keeps searching
                // into the next period.
                if(totalWorkMinutes>waitMin){
                    theDay = day+"";
                    thePeriod = period;
                    flag = false;
                    break;
                }
            }
        }
        if(StringUtils.isNotBlank(theDay)){
            // overMin is the surplus inside the matched period. For example, a trimmed 1000-1200
            // with waitMin 60 passes 60 to getTimes together with the end 1200 and "down".
            int overMin = totalWorkMinutes-waitMin;
            String time = WorkCalendarTaskUtil.getTimes(thePeriod.get("end") + "", overMin,"down")+"";
            // Pads to four digits so that, for example, 930 becomes "0930" and the string matches
            // the yyyyMMddHHmm pattern.
            while (time.length()<4){
                time ="0"+time;
            }
            theDay = theDay+time;
            try {
                return DateUtil.parse(theDay,"yyyyMMddHHmm");
            } catch (ParseException e) {
                log.error("kd.ssc.task.common.workcalendar.CalWorkDateUtil.getNextWorkTime,时间格式转换异常",e);
                return startDate;
            }
        }
        return startDate;
    }

    /**
     * Gives the trimming helpers a new list, so their removals never reach the cached calendar
     * list. Each map goes through ObjectCloneUtil.cloneObject before the helpers call put on it.
     */
    private List<Map<String,Integer>> clonePeriod(List<Map<String,Integer>> workPeriods){
        List<Map<String,Integer>> workPeriodsBak = new ArrayList<>(10);
        workPeriods.forEach(period -> workPeriodsBak.add((Map<String,Integer>) ObjectCloneUtil.cloneObject(period)));
        return workPeriodsBak;
    }
}

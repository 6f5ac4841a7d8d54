/*
 * Static query helpers for shared-center work calendar data in ssc_workcalendarsetting and for
 * user group members in task_usergroup. Calendar queries filter date-entry rows by ssc, usergroup,
 * user and level. Center-level rows use usergroup 0, user 0 and the SSCCENTER level, while
 * group-level rows use a group id, user 0 and the GROUP level. Date strings are parsed with a
 * formatter created on each call, and a parse failure is logged and returns null. The group
 * helpers read only enabled members and turn them into id-keyed maps, sorted PersonInfo lists with
 * masked phones, or plain id lists.
 */
package kd.ssc.task.formplugin.util;

import java.text.Collator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.enums.workcalendar.SscLevelType;
import kd.ssc.enums.workcalendar.SscTimeType;
import kd.ssc.task.formplugin.pojo.PersonInfo;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 获取工作日历数据
 */
public class SscWorkCalendarLoadService {
	private static Log logger = LogFactory.getLog(SscWorkCalendarLoadService.class);

	/**
	 * 获取工作日历明细
	 * param ssc 共享中心
	 *       year 年份
	 *       usergroup 用户组
	 */
	public static DynamicObjectCollection loadWorkCalendar(Map<String, String> params) {
		// A new formatter per call avoids sharing SimpleDateFormat state between threads. The year
		// parameter is joined with the first and last day of the year to give an inclusive range
		// covering the whole year.
		SimpleDateFormat SDF = new SimpleDateFormat("yyy-MM-dd");
		Date dateFrom, dateTo;
		try {
			dateFrom = SDF.parse(params.get("year") + "-01-01");
			dateTo = SDF.parse(params.get("year") + "-12-31");
		} catch (ParseException e) {
			logger.error("日期格式转换异常！" + e);
			return null;
		}
		List<QFilter> filterList = new ArrayList<>(6);
		// The ssc parameter must be numeric; Long.parseLong throws NumberFormatException if it is
		// missing or malformed.
		filterList.add(new QFilter("dateentry.ssc", QCP.equals, Long.parseLong(params.get("ssc"))));
		// A non-empty usergroup selects that group's own rows; otherwise only center-level rows
		// with usergroup and user both 0 are returned.
		if (StringUtils.isNotEmpty(params.get("usergroup"))) {
			filterList.add(new QFilter("dateentry.usergroup", QCP.equals, Long.parseLong(params.get("usergroup"))));
			filterList.add(new QFilter("dateentry.user", QCP.equals, 0l));
			filterList.add(new QFilter("dateentry.level", QCP.equals, SscLevelType.GROUP.getValue()));
		} else {
			filterList.add(new QFilter("dateentry.usergroup", QCP.equals, 0l));
			filterList.add(new QFilter("dateentry.user", QCP.equals, 0l));
			filterList.add(new QFilter("dateentry.level", QCP.equals, SscLevelType.SSCCENTER.getValue()));
		}
		filterList.add(new QFilter("dateentry.date", QCP.large_equals, dateFrom));
		filterList.add(new QFilter("dateentry.date", QCP.less_equals, dateTo));
		return QueryServiceHelper.query("ssc_workcalendarsetting", "id,dateentry.*",
				filterList.toArray(new QFilter[filterList.size()]));
	}
	
	/**
	 * 获取时间类型是工作日的数据
	 */
	public static DynamicObjectCollection getCalendarTimeOfWorkTime(Map<String, String> params) {
		SimpleDateFormat SDF = new SimpleDateFormat("yyy-MM-dd");
		Date date;
		try {
			date = SDF.parse(params.get("date"));
		} catch (ParseException e) {
			logger.error("日期格式转换异常！" + e);
			return null;
		}
		// There is no level or usergroup filter, so rows of every level for that day come back.
		// Center-level rows, whose usergroup is 0, sort ahead of positive group ids.
		QFilter[] filters = {
				new QFilter("dateentry.ssc", QCP.equals, Long.parseLong(params.get("ssc"))),
				new QFilter("dateentry.date", QCP.equals, date),
				new QFilter("dateentry.timeentry.timetype", QCP.equals, SscTimeType.WORKTIME.getValue()),
		};
		String select = "id,dateentry.id,dateentry.level,dateentry.ssc,dateentry.usergroup,dateentry.datetype,dateentry.timeentry.*";
		return QueryServiceHelper.query("ssc_workcalendarsetting", select, filters,
				"dateentry.usergroup asc");
	}

	/**
	 * 根据用户组获取下属用户
	 */
	public static Map<Long, List<String>> getUserByGroupId(String groupId) {
		Map<Long, List<String>> map = new HashMap<>(16);
		// Loads the whole group with its member entries.
		DynamicObject group = BusinessDataServiceHelper.loadSingle(groupId, "task_usergroup");
		DynamicObjectCollection groupUsers = group.getDynamicObjectCollection("entryentity");
		for (DynamicObject groupUser : groupUsers) {
			// Each value list holds exactly two items, name then phone, keyed by user id; disabled
			// or empty member rows are left out.
			List<String> subList = new ArrayList<>(3);
			DynamicObject user = (DynamicObject)groupUser.get("userfield");
			boolean status = groupUser.getBoolean("usestatus");
			// usestatus为1 表示启用  去除false 禁用的用户
			if (user != null && status) {
				subList.add(user.getString("name"));
				subList.add(user.getString("phone"));
				map.put(user.getLong("id"), subList);
			}
		}
		return map;
	}

	public static List<PersonInfo> getUserListByGroupId(String groupId) {
		List<PersonInfo> userList = new ArrayList<>(16);
		DynamicObject group = BusinessDataServiceHelper.loadSingle(groupId, "task_usergroup");
		DynamicObjectCollection groupUsers = group.getDynamicObjectCollection("entryentity");
		// The time zone number comes from the group's creating organisation and is applied to
		// every person; it stays unset when the organisation or its time zone is missing.
		DynamicObject sscDynamic = group.getDynamicObject("createorg");
		String zoneTimeNumber = null;
		if (sscDynamic != null && sscDynamic.getDynamicObject("timezone") != null) {
			zoneTimeNumber = sscDynamic.getDynamicObject("timezone").getString("number");
		}
		for (DynamicObject groupUser : groupUsers) {
			Object userO = groupUser.get("userfield");
			boolean status = groupUser.getBoolean("usestatus");
			// usestatus为1 表示启用  去除false 禁用的用户
			if (userO != null && status) {
				DynamicObject user = (DynamicObject)userO;
				PersonInfo personInfo = new PersonInfo();
				personInfo.setUid(user.getLong("id"));
				personInfo.setUserName(user.getString("name"));
				// 隐藏手机号
				String phone = user.getString("phone");
				if (StringUtils.isNotEmpty(phone)) {
					// Keeps the first three and last two digits of a digit run: "12345678901"
					// becomes "123****01". Runs shorter than five digits are left unchanged.
					phone = phone.replaceAll("(\\d{3})\\d*(\\d{2})","$1****$2");
				}

				personInfo.setPhone(phone);

				if (zoneTimeNumber != null) {
					personInfo.setTimeZoneNumber(zoneTimeNumber);
				}

				userList.add(personInfo);
			}
		}

		// Sorts by user name with Chinese-locale collation, fetching a collator for each
		// comparison.
		Collections.sort(userList, new Comparator<PersonInfo>() {
			@Override
			public int compare(PersonInfo o1, PersonInfo o2) {
				return Collator.getInstance(Locale.CHINA).compare(o1.getUserName(),
					o2.getUserName());
			}
		});

		return userList;
	}
	/**
	 * 添加日历时需要加入按钮用户组成员
	 */
	public static List<Long> getUserIdList(String groupId) {
		// A non-numeric groupId becomes -1 and matches no group.
		QFilter qfilters =
			new QFilter("id", QCP.equals, NumberUtils.toLong(groupId, -1));
		DynamicObjectCollection users = QueryServiceHelper.query("task_usergroup", "entryentity.userfield",
			new QFilter[] {qfilters});
		// A single row whose userfield is "0" is dropped, so such a group yields an empty list
		// rather than a list holding 0.
		if (users.size() == 1 && users.get(0).getString("entryentity.userfield").equals("0")) {
			users.remove(0);
		}
		return users.stream().mapToLong(user -> user.getLong("entryentity.userfield")).boxed()
			.collect(Collectors.toList());
	}

	/**
	 * 校验时间轴是不是和日期不一致
	 * @param sscid  托管中心
	 * @param startworkdate 生效始日期
	 * @param endworkdate   生效终日期
	 * @return 不一致的日期
	 */
	public static Set<Date> validateDateCalendar(String sscid, Date startworkdate, Date endworkdate) {
		QFilter filters = getqFilter(startworkdate, endworkdate, sscid);
		DynamicObjectCollection dateEntrys =
			QueryServiceHelper.query("ssc_workcalendarsetting", "dateentry.date", new QFilter[] {filters});
		// The result is every date in the range, from SscWorkCalendarUtil.findDates, that has no
		// center-level date entry.
		Set<Date> dates =
			dateEntrys.stream().map(entry -> entry.getDate("dateentry.date")).collect(Collectors.toSet());
		Set<Date> selectDates = new HashSet<>(SscWorkCalendarUtil.findDates(startworkdate, endworkdate));
		selectDates.removeAll(dates);
		return selectDates;
	}

	/**
	 * 获取日历动态型
	 */
	public static Map<String,Object> getDynamicObjectType(Object datestart, Object dateend, String sscId) {
		Map<String, Object> dynamicObjectTypes = new HashMap<>(3);
		QFilter filters = getqFilter(datestart, dateend, sscId);
		List<Object> workCalendarIds =
			QueryServiceHelper.queryPrimaryKeys("ssc_workcalendarsetting", new QFilter[] {filters}, null, -1);
		// Returns null when no calendar matches, none loads, or the first one has no date entries,
		// so callers must check for null.
		if (workCalendarIds == null || workCalendarIds.size() == 0) {
			return null;
		}
		// 日历日期与明细数据
		DynamicObject[] workCalendars = BusinessDataServiceHelper.load(workCalendarIds.toArray(),
			EntityMetadataCache.getDataEntityType("ssc_workcalendarsetting"));
		if (workCalendars == null || workCalendars.length == 0) {
			return null;
		}
		DynamicObjectCollection dateentrys = workCalendars[0].getDynamicObjectCollection("dateentry");
		if (dateentrys == null || dateentrys.size() == 0) {
			return null;
		}
		// The result holds three keys: the element types of the date-entry and time-entry
		// collections, taken from the first calendar and its first date, plus the loaded calendar
		// array.
		dynamicObjectTypes.put("dateEntryType", dateentrys.getDynamicObjectType());
		DynamicObjectCollection timeentrys = dateentrys.get(0).getDynamicObjectCollection("timeentry");
		dynamicObjectTypes.put("timeEntryType", timeentrys.getDynamicObjectType());
		dynamicObjectTypes.put("workCalendars", workCalendars);
		return dynamicObjectTypes;
	}

	public static List<String> getGroup(Object orgId) {
		// orgId is turned into text and parsed, so it must print as a whole number. Only rows
		// whose isgroup is "0" are kept, and ids are returned as strings.
		QFilter qFilter = new QFilter("createorg", QCP.equals, Long.parseLong(orgId + ""));
		QFilter isGroupFilter = new QFilter("isgroup", QCP.equals, "0");
		DynamicObjectCollection groups = QueryServiceHelper.query("task_usergroup", "id",
			new QFilter[] {qFilter, isGroupFilter});
		return groups.stream().map(group -> group.getString("id")).collect(Collectors.toList());
	}

	/**
	 * 获取过滤条件
	 */
	private static QFilter getqFilter(Object datestart, Object dateend, String sscId) {
		// 根据共享中心、始日期、终日期以及级别查数据
		QFilter filters = new QFilter("dateentry.ssc", QCP.equals, Long.parseLong(sscId));
		filters.and(new QFilter("dateentry.usergroup", QCP.equals, 0l));
		filters.and(new QFilter("dateentry.user", QCP.equals, 0l));
		filters.and(new QFilter("dateentry.date", QCP.large_equals, datestart));
		filters.and(new QFilter("dateentry.date", QCP.less_equals, dateend));
		filters.and(new QFilter("dateentry.level", QCP.equals, SscLevelType.SSCCENTER.getValue()));
		return filters;
	}
}

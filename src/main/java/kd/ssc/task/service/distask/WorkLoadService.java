/*
 * Keeps a snapshot of each centre user-group member's limits and load, built once by the
 * constructor from three queries. isPresent checks one person-group pair, getMinWorkLoadPerson
 * picks the least-loaded eligible member of a group, and addWorkLoad bumps the counts after an
 * assignment so later checks on the same instance see it. Counts are per person, shared by every
 * group the person is in, and nothing is written back.
 */
package kd.ssc.task.service.distask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.enums.TaskPoolTypeEnum;

/**
 * 共享中心用户组成员的负载：成员（处理人_用户组）的在手任务上限、每日任务上限，以及当前在手、今日已分配的任务数
 */
public class WorkLoadService {
    private static final Log log = LogFactory.getLog(WorkLoadService.class);

    /** person_group -> {在手上限, 每日上限}; 上限不大于0时不限 */
    private final Map<String, int[]> limits = new LinkedHashMap<>();
    /**
     * Group id to member person ids in entry sequence order; this order decides ties in
     * getMinWorkLoadPerson.
     */
    private final Map<Long, List<Long>> groupMembers = new HashMap<>();
    /**
     * Person id to tasks in the processing pool; one count per person even when the person sits in
     * several groups.
     */
    private final Map<Long, Integer> curTaskNum = new HashMap<>();
    private final Map<Long, Integer> todayTaskNum = new HashMap<>();

    public WorkLoadService(long sscId) {
        QFilter sscFilter = new QFilter("createorg", "=", sscId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter useFilter = new QFilter("entryentity.usestatus", "=", "1");
        // Only enabled groups of this centre and members in use are read; sorting by group id and
        // entry seq fixes the member order stored in groupMembers.
        for (DynamicObject row : QueryServiceHelper.query("task_usergroup",
                "id,entryentity.userfield.id as person,entryentity.curtasknum_e as cur,entryentity.taskallnum_e as total",
                new QFilter[] {sscFilter, enableFilter, useFilter}, "id,entryentity.seq")) {
            long group = row.getLong("id");
            long person = row.getLong("person");
            limits.put(person + "_" + group, new int[] {row.getInt("cur"), row.getInt("total")});
            groupMembers.computeIfAbsent(group, k -> new ArrayList<>()).add(person);
            // Every member starts at zero so isPresent and getMinWorkLoadPerson can unbox the
            // counts without a null check, even for people with no tasks.
            curTaskNum.putIfAbsent(person, 0);
            todayTaskNum.putIfAbsent(person, 0);
        }
        if (curTaskNum.isEmpty()) {
            return;
        }
        QFilter personFilter = new QFilter("personid", "in", new ArrayList<>(curTaskNum.keySet()));
        QFilter processing = new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue());
        for (DynamicObject row : QueryServiceHelper.query("task_task", "personid",
                new QFilter[] {personFilter, processing})) {
            curTaskNum.merge(row.getLong("personid"), 1, Integer::sum);
        }
        // Tasks received since local midnight are counted from both task_task and task_taskhistory
        // for the daily figure.
        QFilter today = new QFilter("receivetime", ">=", todayBegin());
        for (String entity : new String[] {"task_task", "task_taskhistory"}) {
            for (DynamicObject row : QueryServiceHelper.query(entity, "personid",
                    new QFilter[] {personFilter, today})) {
                todayTaskNum.merge(row.getLong("personid"), 1, Integer::sum);
            }
        }
    }

    /**
     * 成员（处理人_用户组）在组内启用且在手、今日任务都未达上限时可再分配
     */
    public boolean isPresent(String personGroup, String billnumber) {
        int[] limit = limits.get(personGroup);
        if (limit == null) {
            log.info("负载检查：" + personGroup + "不是启用的用户组成员，单据：" + billnumber);
            return false;
        }
        // The person id is the part before the first underscore, e.g. "1001_2002" gives 1001.
        long person = Long.parseLong(personGroup.substring(0, personGroup.indexOf('_')));
        // A limit of 0 or less skips its check; with limits {5, 20}, a person holding 5 tasks is
        // full whatever today's count is.
        boolean present = (limit[0] <= 0 || curTaskNum.get(person) < limit[0])
                && (limit[1] <= 0 || todayTaskNum.get(person) < limit[1]);
        if (!present) {
            log.info("负载检查：" + personGroup + "任务已满，单据：" + billnumber);
        }
        return present;
    }

    /**
     * 组内可再分配且在手任务最少的成员，同样多时取组内靠前的；没有时为-1
     */
    public long getMinWorkLoadPerson(long group, String billnumber) {
        long minPerson = -1L;
        for (Long person : groupMembers.getOrDefault(group, new ArrayList<>())) {
            // Strict less-than keeps the earlier member on equal loads, e.g. loads 3, 2, 2 pick
            // the second member.
            if (isPresent(person + "_" + group, billnumber)
                    && (minPerson == -1L || curTaskNum.get(person) < curTaskNum.get(minPerson))) {
                minPerson = person;
            }
        }
        return minPerson;
    }

    /** 分配成功后记入处理人的负载 */
    public void addWorkLoad(long person) {
        // Only the in-memory counts change; a new instance rereads the database.
        curTaskNum.merge(person, 1, Integer::sum);
        todayTaskNum.merge(person, 1, Integer::sum);
    }

    private static Date todayBegin() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}

/*
 * Computes trial actual values of a performance indicator from completed task history. The
 * constructor fixes the center, indicator and date range. batchComputeIndicatorActualValue then
 * reads the indicator's computeitem and picks the history column matching the assessment type. It
 * filters the history rows, groups them per object, and turns each group's count, coefficient sum
 * or waiting-time sum into one value.
 */
package kd.ssc.task.business.achieve.indicator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.enums.achieve.AssessTypeEnum;

/**
 * 绩效指标试算：按指标的取数项（computeitem）统计考核对象在日期范围内已完成任务的实际值。
 * 取数项：1 完成任务数，2 完成任务量（系数之和，系数0按1计），3 平均处理时长，4 超期完成任务数。
 */
public class ComputeOverride4Trial {

    private final Long mainOrgId;
    private final long indicatorId;
    private final Date startDate;
    private final Date endDate;

    /**
     * @param mainOrgId 限定的共享中心，null 表示不限
     */
    public ComputeOverride4Trial(Long mainOrgId, long indicatorId, Date startDate, Date endDate) {
        this.mainOrgId = mainOrgId;
        this.indicatorId = indicatorId;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * 各考核对象的实际值；没有已完成任务的对象为 0
     */
    public Map<Long, BigDecimal> batchComputeIndicatorActualValue(String assessType, Set<Long> assessObjIds) {
        // An unknown indicator id throws before any history is queried.
        DynamicObject indicator = QueryServiceHelper.queryOne("ssc_achievetarget", "id,computeitem",
                new QFilter[]{new QFilter("id", "=", indicatorId)});
        if (indicator == null) {
            throw new KDBizException(ResManager.loadKDString("绩效指标不存在。", "ComputeOverride4Trial_0", "ssc-task-business", new Object[0]));
        }
        String computeItem = indicator.getString("computeitem");
        String objField = getObjectField(AssessTypeEnum.getAssessTypeByValue(assessType));
        QFilter filter = new QFilter(objField, "in", assessObjIds);
        filter.and("pooltype", "=", "2");
        // Both ends of the completion range are inclusive.
        filter.and(QFilter.of("completetime >= ? and completetime <= ?", new Object[]{startDate, endDate}));
        if (mainOrgId != null) {
            filter.and("sscid", "=", mainOrgId);
        }
        // For item 4, the extra expirestate condition limits the rows, so the count below becomes
        // the overdue-completed count.
        if ("4".equals(computeItem)) {
            filter.and("expirestate", "=", "2");
        }
        // Every requested object is seeded with zero, so objects without rows still appear; a
        // grouped row for the object then replaces its zero.
        Map<Long, BigDecimal> result = new HashMap<>(assessObjIds.size());
        for (Long objId : assessObjIds) {
            result.put(objId, BigDecimal.ZERO);
        }
        // The inner select turns a coefficient of 0 into 1 before summing; for example,
        // coefficients 0, 2 and 1.5 sum to 4.5. groupBy yields one row per object with its task
        // count, coefficient sum and waiting-time sum, and the try-with-resources block closes the
        // DataSet.
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "task_taskhistory",
                objField + " as objid, coefficient, costwaittime", new QFilter[]{filter}, null)
                .select(new String[]{"objid", "(case when coefficient = 0 then 1 else coefficient end) as coefficient", "costwaittime"})
                .groupBy(new String[]{"objid"}).count("taskcount").sum("coefficient").sum("costwaittime").finish()) {
            for (Row row : ds) {
                BigDecimal count = new BigDecimal(row.getInteger("taskcount"));
                BigDecimal value;
                if ("2".equals(computeItem)) {
                    value = row.getBigDecimal("coefficient");
                } else if ("3".equals(computeItem)) {
                    // Item 3 averages waiting time per task, rounded half up to 2 decimals; for
                    // example, 100 over 3 tasks gives 33.33. Each group has at least one task, so
                    // the divisor is never zero.
                    value = row.getBigDecimal("costwaittime").divide(count, 2, RoundingMode.HALF_UP);
                } else {
                    // Items 1 and 4, and any other computeitem value, use the task count.
                    value = count;
                }
                result.put(row.getLong("objid"), value);
            }
        }
        return result;
    }

    /**
     * Maps the assessment type to the history column that holds the object id. A value the enum
     * does not recognize arrives as null and throws. Enum values not listed here fall back to
     * sscid.
     */
    private static String getObjectField(AssessTypeEnum assessType) {
        if (assessType == null) {
            throw new KDBizException(ResManager.loadKDString("不支持的考核对象类型。", "ComputeOverride4Trial_1", "ssc-task-business", new Object[0]));
        }
        switch (assessType) {
            case USER:
                return "personid";
            case WORK_GROUP:
                return "workgroup";
            case USER_GROUP:
                return "usergroup";
            default:
                return "sscid";
        }
    }
}

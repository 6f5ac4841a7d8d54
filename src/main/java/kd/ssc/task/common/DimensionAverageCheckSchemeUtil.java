/*
 * Picks quality-inspection samples from completed shared tasks and spreads them evenly across
 * dimension combinations. executeQualityCheckTask reads the scheme's center, task type, time
 * range, orgs and filters, then, for each bill entry, queries completed task history, validates it
 * through QualityCheckSchemeUtil (and QualityCheckCreditHelper for KDCC bills), and drops
 * already-extracted tasks. doDimensionAverage groups the remaining tasks by getGroupKey, draws
 * round-robin from shuffled groups until getSampleCount is reached, loads the chosen tasks and
 * creates quality check tasks. A per-run map keyed by bill type is shared between entries so that
 * a task taken for one entry is not taken again for another entry of the same bill type.
 */
package kd.ssc.task.common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.quality.DimensionEnum;
import kd.ssc.task.business.quality.credit.QualityCheckCreditHelper;
import kd.ssc.task.common.quality.QualityFilterPojo;
import kd.ssc.task.util.RandomUtil;
import kd.ssc.task.util.TaskDateUtil;

/**
 * 维度平均质检方案生成工具类
 **/
public class DimensionAverageCheckSchemeUtil {

    private static Log log = LogFactory.getLog(DimensionAverageCheckSchemeUtil.class);

    /**
     * 维度平均查询的任务历史字段
     */
    private static final String TASK_DATA_SET_FIELD = "id,billid,billtype,bizdata_tag,orgid,personid,completetime";
    /**
     * 查询字段
     */
    private static final String selectEntityFields = "id,billid,billnumber,sysbillid,bizdata_tag,subject,billtype,orgid,sscid,tasktypeid,innermsg," +
            "apprevalmessage,tasklevelid,imageok,flagmsg,imageuploadtime,coefficient," +
            "multistate,resttime,level,extenderp,source,auditor,assignid,procinstid,oldtaskstate," +
            "recyclestate,unpassreasonid,info,consignerid,flowbackstgid,waittime,pausewaittime," +
            "rescanwaittime,costwaittime,allocatecount,islastaudit,hasallocated,createruleid," +
            "imagenumber,reverseoprt,oprt,orglongnumber,unpassreasondesc,iscalculated,qualityresult,"+
            "creator,personid,autoprocess,sourcetaskid,billlongid," +
            "billinfoentry.costdept,billinfoentry.expenseitem,billinfoentry.expenseamount,billinfoentry.supplier";

    /**
     * Returns the total number of quality check tasks created across all bill entries of the
     * scheme; entries whose bill is missing are logged and skipped, contributing zero.
     */
    public static int executeQualityCheckTask(DynamicObject checkScheme, DynamicObject[] sampleLibrary) {
        int executeSum = 0;
        // 质检方案id
        Long checkSchemeId = (Long) checkScheme.getPkValue();
        // 共享中心id
        Long sscId = checkScheme.getLong("ssccenter.id");
        // 共享任务类型ID
        Long taskTypeId = checkScheme.getLong("tasktype.id");
        // 时间范围
        String timeRangeType = checkScheme.getString("timeframe");
        Date startDate = checkScheme.getDate("startdate");
        Date endDate = checkScheme.getDate("enddate");
        // The resulting map may lack "startdate" or "enddate"; getPreTaskFilter then falls back to
        // requiring only a non-null completetime.
        Map<String, Date> timeMap = TaskDateUtil.getQueryTimeParams(timeRangeType, startDate, endDate);
        // 选择的公司
        DynamicObjectCollection orgDyc = checkScheme.get("selectedorg") == null ? null :
                (DynamicObjectCollection) checkScheme.get("selectedorg");
        List<Long> orgList = new ArrayList<>(8);
        if (orgDyc != null && orgDyc.size() > 0) {
            for (DynamicObject item : orgDyc) {
                // Each selected-org row holds the referenced org at property index 1, and its
                // primary key is what the orgid "in" filter compares against.
                DynamicObject org = item.getDynamicObject(1);
                orgList.add((Long) org.getPkValue());
            }
        }
        // 是否自动处理
        String isAutoProcess = checkScheme.getString("isautoprocess");
        // 允许重复抽样
        boolean isRepeatSample = checkScheme.getBoolean("isrepeatsample");
        // 任务过滤条件
        String taskConditionJson = checkScheme.getString("taskbillcondiontionjson");
        // Parsed once and reused for every bill entry; null when the scheme has no task condition
        // JSON.
        FilterObject taskFilterObject = getTaskFilterObject(taskConditionJson);
        // Shared across all entries of this run and passed into doDimensionAverage, which records
        // picked task ids per bill type here.
        Map<Long, List<Long>> extractedIdMap  = new HashMap<>(8);
        Map<Object, DynamicObject> taskBillMap = new HashMap<>(8);
        // 是否最新的单据
        boolean latest = checkScheme.getBoolean("islatest");
        // Ids already extracted, fetched once before the loop; the scheme id is passed only when
        // repeat sampling is allowed, otherwise null.
        Set<Long> extractedIds = QualityCheckSchemeUtil.getExtractedTaskByOtherSchemes(isRepeatSample ? checkSchemeId : null);
        DynamicObjectCollection taskBillEntry = checkScheme.getDynamicObjectCollection("taskbillentry");
        for (DynamicObject taskBillItem : taskBillEntry) {
            DynamicObject mulTaskBill = (DynamicObject) taskBillItem.get("multaskbill");
            if (mulTaskBill == null) {
                log.info("质检方案多选单据：业务单据不存在");
                continue;
            }
            Long billTypeId = mulTaskBill.getLong("id");
            String taskState = checkScheme.getString("taskstatus");
            List<String> taskStateList = QualityCheckSchemeUtil.getQualityCheckStatus(taskState);
            QFilter filterPreTask = getPreTaskFilter(billTypeId, taskTypeId, orgList, sscId, timeMap,
                    isAutoProcess, taskStateList);
            log.info("质检方案多选单据: 前置过滤： " + filterPreTask);
            if (taskFilterObject != null) {
                // 单据过滤
                filterPreTask.and(taskFilterObject.getQFilter());
                log.info("质检方案多选单据: 任务过滤： " + taskFilterObject.getQFilter());
            }

            DynamicObjectCollection taskDys = null;
            // Only the light fields in TASK_DATA_SET_FIELD are read, ordered by id and capped at
            // 10000 rows; try-with-resources closes the DataSet right after it is converted to a
            // collection.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("DimensionAverageCheckSchemeUtil.executeQualityCheckTask",
                    "task_taskhistory",
                    TASK_DATA_SET_FIELD,
                    filterPreTask.toArray(),
                    "id", 10000)) {
                taskDys = ORMUtil.toDynamicObjectCollection(dataSet, "task_taskhistory");
            }
            // Caches the task bill per bill type within this run; a null result is not stored by
            // computeIfAbsent, so a missing bill is looked up again on the next entry of that
            // type.
            DynamicObject dyTaskBill = taskBillMap.computeIfAbsent(billTypeId, QualityCheckSchemeUtil::getTaskBill);
            String erpNumber = "";
            String formNumber = "";
            if (dyTaskBill != null) {
                formNumber = dyTaskBill.getString("bindbill_new.number");
                erpNumber = dyTaskBill.getString("externalerp.number");
            }
            QualityFilterPojo qualityFilterPojo = QualityCheckSchemeUtil.getFilterObject(billTypeId, taskBillItem, formNumber);
            List<DynamicObject> taskSet = null;
            // Bills whose external ERP number is KDCC get the bill-level check followed by a
            // credit-condition filter; all others go through the EAS validation path only.
            if ("KDCC".equalsIgnoreCase(erpNumber)) {
                List<DynamicObject> validTaskSet = QualityCheckSchemeUtil.getNextValidTaskSet(taskDys,
                        qualityFilterPojo.getBillFilterObject(), formNumber);
                // 按信用条件再过滤
                taskSet = QualityCheckCreditHelper.getNextValidTaskSet(validTaskSet,
                        qualityFilterPojo.getCreditFilterJson(), formNumber, qualityFilterPojo.getAppObj());
            } else {
                taskSet = QualityCheckSchemeUtil.getEasValidTaskSet(taskDys, qualityFilterPojo.getBillFilterObject(), formNumber);
            }
            // 获取最新的单据
            taskSet = QualityCheckSchemeUtil.getLatestTask(taskSet, latest);
            // 去除已经抽取的
            if (!extractedIds.isEmpty()) {
                // Dropped before sampling so neither the pool size n nor a percentage-based sample
                // count includes tasks already extracted.
                taskSet.removeIf(p -> extractedIds.contains(p.getLong("id")));
            }
            // 维度平均
            int executeCount = doDimensionAverage(checkScheme, sampleLibrary, taskBillItem, taskSet, extractedIdMap);
            executeSum += executeCount;
        }
        return executeSum;
    }

    /**
     * Turns the scheme's saved filter condition JSON into a FilterObject against task_taskhistory
     * metadata; a blank string yields null so no extra filter is added.
     */
    private static FilterObject getTaskFilterObject(String taskConditionJson) {
        FilterObject taskFilterObject = null;
        if (!StringUtils.isBlank(taskConditionJson)) {
            FilterCondition taskFilterCondition = SerializationUtils.fromJsonString(taskConditionJson,
                    FilterCondition.class);
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("task_taskhistory");
            FilterBuilder filterBuilder = new FilterBuilder(entityType, taskFilterCondition);
            filterBuilder.buildFilter(false);
            taskFilterObject = filterBuilder.getFilterObject();
        }
        return taskFilterObject;
    }

    /**
     * Builds the base query: completed pool, not yet in a sample library (qualitysamplelibrary =
     * 0), given states, bill type, task type, orgs and center. The autoprocess clause is added
     * only for "0" or "1"; any other value leaves it unrestricted.
     */
    private static QFilter getPreTaskFilter(Long billTypeId, Long taskTypeId, List<Long> orgList, Long sscId, Map<String, Date> timeMap, String isAutoProcess, List<String> taskStateList) {
        // 已完结池
        QFilter filterPoolType = new QFilter("pooltype", "=", TaskPoolTypeEnum.COMPLETE.getValue());
        // 排除已加入质检抽检库
        QFilter filterQualityLibId = new QFilter("qualitysamplelibrary", "=", 0);
        // 共享任务状态
        QFilter filterState = new QFilter("state", "in", taskStateList);
        // 单据类型
        QFilter filterBillTypeId = new QFilter("billtype", "=", billTypeId);
        // 任务类型
        QFilter filterTaskTypeId = new QFilter("tasktypeid", "=", taskTypeId);
        // 业务单元
        QFilter filterOrgId = new QFilter("orgid", "in", orgList);
        // 共享组织
        QFilter filterSscId = new QFilter("sscid", "=", sscId);
        // 自动处理
        QFilter filterisautoprocess = null;
        // 0-否；1-是
        if ("0".equals(isAutoProcess)) {
            filterisautoprocess = new QFilter("autoprocess", "=", '0');
        } else if ("1".equals(isAutoProcess)) {
            filterisautoprocess = new QFilter("autoprocess", "=", '1');
        }
        QFilter filter = filterPoolType.and(filterQualityLibId).and(filterState)
                .and(filterBillTypeId).and(filterTaskTypeId).and(filterOrgId).and(filterSscId).and(filterisautoprocess);
        if (filterisautoprocess != null) {
            filter.and(filterisautoprocess);
        }
        Object startDate = timeMap.get("startdate");
        Object endDate = timeMap.get("enddate");
        // 时间过滤条件：completetime 在起止时间内，否则仅要求完成时间非空
        if (startDate != null && endDate != null) {
            // Both bounds are inclusive; when either bound is absent the else branch still keeps
            // completetime non-null, which getGroupKey relies on when grouping by month.
            QFilter filterCompleteTimeBegin = QFilter.of("completetime >= ? AND completetime <= ?", new Object[]{startDate, endDate});
            filter.and(filterCompleteTimeBegin);
        } else {
            QFilter filterCompleteTimeNotNull = new QFilter("completetime", "is not null", null);
            filter.and(filterCompleteTimeNotNull);
        }
        return filter;
    }

    /**
     * 实现具体的维度排列组合平均分配抽检任务
     *
     * @param checkScheme
     * @param sampleLibrary
     * @param taskBillItem
     * @param taskSet
     * @return 本次执行抽检的数量
     */
    private static int doDimensionAverage(DynamicObject checkScheme, DynamicObject[] sampleLibrary,
                                          DynamicObject taskBillItem, List<DynamicObject> taskSet,
                                          Map<Long, List<Long>> extractedIdMap) {
        // 质检方案多选单据，质检抽检生成规则子分录id
        Long entryId = (Long) taskBillItem.getPkValue();
        // The shared extracted list is keyed by bill type rather than entry id, so two entries for
        // the same bill type cannot pick the same task.
        Long billTypeId = taskBillItem.getLong("multaskbill.id");
        List<Long> extractedIdList = extractedIdMap.computeIfAbsent(billTypeId, p -> new ArrayList<>(8));
        // Copies into a new list so the caller's taskSet is left untouched and only tasks not
        // already taken for this bill type remain.
        taskSet = taskSet.stream().filter(p -> !extractedIdList.contains(p.getLong("id")))
                .collect(Collectors.toList());
        List<Long> ids = new ArrayList<>(8);
        int n = taskSet.size();
        if (n == 0) {
            log.info("entryId = {}，无符合抽检的共享审单任务样本", entryId);
            return 0;
        }
        // 计算抽取数量
        int sampleCount = getSampleCount(checkScheme, taskBillItem, taskSet);
        // 样本数不超过抽样数时全部抽取
        if (n <= sampleCount) {
            // When the pool is no larger than the sample count, every task is taken and no
            // grouping or randomness is applied.
            for (DynamicObject task : taskSet) {
                long taskId = task.getLong("id");
                ids.add(taskId);
                extractedIdList.add(taskId);
            }
        } else {
            String disDimension = checkScheme.getString("dimension");
            if (StringUtils.isNotEmpty(disDimension)) {
                String[] split = disDimension.split(",");
                // 为了平分随机抽取，把不同的排列组合的数据先归类，再打乱
                // k 表示不同的排列组合的个数
                Map<String, List<DynamicObject>> dimensionMap = taskSet.stream().collect(
                        Collectors.groupingBy(task -> getGroupKey(split, task)));
                int rounds = 0;
                // 若不足，则进行多轮，直至满足抽检数
                while (ids.size() < sampleCount) {
                    rounds++;
                    int k = dimensionMap.size();
                    log.info("entryId = {}，第{}轮抽检start：已抽取样本数 = {}, 非0排列组合个数（k） = {}", entryId, rounds, ids.size(), k);
                    List<Map.Entry<String, List<DynamicObject>>> entryList = new ArrayList<>(dimensionMap.entrySet());
                    //打乱 不同排列组合，保证随机性
                    Collections.shuffle(entryList);
                    Iterator<Map.Entry<String, List<DynamicObject>>> iterator = entryList.iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, List<DynamicObject>> next = iterator.next();
                        String key = next.getKey();
                        List<DynamicObject> combinationList = next.getValue();
                        int size = combinationList.size();
                        if (size == 0) {
                            continue;
                        }
                        int index = 0;
                        // size==1 则完全没必要随机，优化
                        if (size > 1) {
                            // A random position within the group chooses which of its tasks is
                            // sampled.
                            index = RandomUtil.nextInt(size);
                        }
                        Long taskId = combinationList.get(index).getLong("id");
                        ids.add(taskId);
                        extractedIdList.add(taskId);
                        //将已添加至ids的删除，以免重复添加
                        combinationList.remove(index);
                        // 如果移除的是最后一个，则判断该排列组合已没有可抽取数据，从dimensionMap里Remove掉，会缩小k
                        if (combinationList.isEmpty()) {
                            // The group is removed both from the round's list and from
                            // dimensionMap, so later rounds only visit groups that still have
                            // tasks and k shrinks.
                            iterator.remove();
                            dimensionMap.remove(key);
                        }
                        if (ids.size() == sampleCount) {
                            // Only ends the inner loop; the outer while then sees ids.size() equal
                            // to sampleCount and stops.
                            break;
                        }
                    }
                    log.info("entryId = {}，第{}轮抽检end：已抽取样本数 = {}, 非0排列组合个数（k） = {}", entryId, rounds, ids.size(), dimensionMap.size());
                }
            }
        }
        // 批量加载
        QFilter idFilter = new QFilter("id", "in", ids);
        // Reloads the chosen tasks with the full field list needed to build quality check tasks,
        // since the history query fetched only a few fields.
        DynamicObject[] tasks = BusinessDataServiceHelper.load("task_taskhistory", selectEntityFields, new QFilter[]{
                idFilter
        });
        // 批量创建质检任务
        int executeCount = QualityCheckSchemeUtil.createQualityCheckTask(sampleLibrary, checkScheme, entryId, tasks);
        // 处理任务调度
        if (executeCount != 0) {
            QualityCheckSchemeUtil.handleDispatcherTask(checkScheme, sampleLibrary);
        }
        return executeCount;
    }

    /**
     * 计算抽取数量
     *
     * @param checkScheme
     * @param taskBillItem
     * @param taskSet
     * @return
     */
    private static int getSampleCount(DynamicObject checkScheme, DynamicObject taskBillItem, List<DynamicObject> taskSet) {
        // A sampling method of 1 takes the fixed samplesize from the entry; any other value treats
        // the entry's scale as a percentage of the pool.
        int samplingMethod = checkScheme.getInt("samplingmethod");
        int sampleCount = 0;
        // 按抽检比例/按指定抽检数
        int aliquotNum = 1;
        // 抽检数  // 抽检比例
        if (aliquotNum == samplingMethod) {
            sampleCount = taskBillItem.getInt("samplesize");
        } else {
            int sampleScale = taskBillItem.getInt("scale");
            // Rounded up so any non-zero percentage yields at least one sample; e.g. 37 tasks at
            // scale 10 gives ceil(3.7) = 4.
            sampleCount = (int) Math.ceil(taskSet.size() * (sampleScale / 100.0));
        }
        return sampleCount;
    }

    /**
     * 根据维度字段分配值 返回分布索引对应的key
     *
     * @param split
     * @param next
     * @return
     */
    public static String getGroupKey(String[] split, DynamicObject next) {
        // Builds a key by joining the values of the listed dimensions with "_" in the order given;
        // unknown dimension codes add nothing, and if none match the key is empty so all tasks
        // share one group.
        StringBuilder groupKey = new StringBuilder();
        if (split != null && split.length > 0) {
            // 公司、处理人、完成月份
            for (String dimension : split) {
                // 公司
                if (dimension.equals(DimensionEnum.ORGID.getValue())) {
                    Long orgId = next.getLong("orgid");
                    groupKey.append(orgId).append("_");
                } else if (dimension.equals(DimensionEnum.PERSONID.getValue())) {
                    // 处理人
                    Long personId = next.getLong("personid");
                    groupKey.append(personId).append("_");
                } else if (dimension.equals(DimensionEnum.COMPLETETIME_MONTH.getValue())) {
                    // 完成月份
                    Date completeTime = next.getDate("completetime");
                    // A new formatter per call; month grouping joins year and month, so the same
                    // month in different years gives different keys.
                    SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM");
                    String dateStr = sf.format(completeTime);
                    groupKey.append(dateStr).append("_");
                }
            }
            if (groupKey.length() > 0) {
                // Strips the trailing "_" added after the last dimension value.
                return groupKey.substring(0, groupKey.length() - 1);
            }
        }
        return groupKey.toString();
    }
}

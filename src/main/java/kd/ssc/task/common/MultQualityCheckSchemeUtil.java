/*
 * Selects completed tasks for a quality-check scheme that covers several bill types, then turns
 * the sampled tasks into quality-check tasks. excuteQualityCheckTask combines getPreTaskFilter
 * with the scheme's optional task-condition JSON into one filter. It then pages through
 * task_taskhistory 25000 rows at a time, ordered by id. For every scheme entry it narrows each
 * page to that entry's bill type, applies the bill, latest and repeat filters, and passes the
 * remaining tasks to reservoirSampling. Per-entry id lists and running task indexes persist across
 * pages, and entries of the same bill type share one extracted-id list. After the last page,
 * doExecute applies percentage sampling through randomSampling and creates tasks in batches of
 * 5000.
 */
package kd.ssc.task.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.task.business.quality.credit.QualityCheckCreditHelper;
import kd.ssc.task.common.quality.QualityFilterPojo;
import kd.ssc.task.util.RandomUtil;
import kd.ssc.task.util.TaskDateUtil;

/**
 *
 * 多单据质检方案处理
 *
 */
public class MultQualityCheckSchemeUtil {

	/**
	 * Logger shared by all static methods here for sampling progress and empty-result messages.
	 */
	private static Log log = LogFactory.getLog(MultQualityCheckSchemeUtil.class);
	/**
	 * Batch size doExecute uses when loading sampled tasks by id and creating quality-check tasks,
	 * so each id in-filter holds at most 5000 ids.
	 */
	private static final int RUNPAGESIZE = 5000;

    /**
     * Fields loaded for each sampled task before it goes to createQualityCheckTask; the
     * billinfoentry fields bring entry-level data along with the header.
     */
    private static final String selectEntityFields = "id,billid,billnumber,sysbillid,bizdata_tag,subject,billtype,orgid,sscid,tasktypeid,innermsg,"
            + "apprevalmessage,tasklevelid,imageok,flagmsg,imageuploadtime,coefficient,multistate,resttime,"
            +"level,extenderp,source,auditor,assignid,procinstid,oldtaskstate,recyclestate,unpassreasonid,info,"
            +"consignerid,flowbackstgid,waittime,pausewaittime,rescanwaittime,costwaittime,allocatecount,islastaudit,"
            +"hasallocated,createruleid,imagenumber,reverseoprt,oprt,orglongnumber,unpassreasondesc,iscalculated,"
            +"qualityresult,creator,personid,autoprocess,sourcetaskid,billlongid,"
            + "billinfoentry.costdept,billinfoentry.expenseitem,billinfoentry.expenseamount,billinfoentry.supplier";
    /**
     * 每次从库里取出满足条件的任务数
     */
    private static final int TASK_ID_PAGE = 25000;
    /**
     * DataSet执行的字段
     */
    private static final String TASK_DATA_SET_FIELD = "id,billid,billtype,bizdata_tag,completetime";
    /**
     * External ERP number that, compared case-insensitively, routes a bill type to the credit (询证)
     * sampling path instead of the EAS path.
     */
    private static final String NUMBER_NEXT_BASEXTENDERP = "KDCC";

	/**
	 * 执行多选单据质检方案：分页抽样并生成质检任务
	 * @return 生成的质检任务总数
	 */
	public static int excuteQualityCheckTask(DynamicObject checkScheme, DynamicObject[] entities) {
		int executeSum = 0;//生成的任务总数
        // 任务单据条件过滤
        String taskConditionJson = checkScheme.getString("taskbillcondiontionjson");
        FilterObject taskfilterObject = null;
        // The task-condition JSON is optional; when it is blank, only getPreTaskFilter's
        // conditions apply.
        if(!StringUtils.isBlank(taskConditionJson)){
            FilterCondition taskfilterCondition = SerializationUtils.fromJsonString(taskConditionJson,
                    FilterCondition.class);
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("task_task");
            FilterBuilder filterBuilder = new FilterBuilder(entityType, taskfilterCondition);
            // Compiles the condition against task_task metadata so that getQFilter can later be
            // ANDed onto the pre-filter.
            filterBuilder.buildFilter(false);
            taskfilterObject = filterBuilder.getFilterObject();
        }
        List<Long> billTypeIdList = new ArrayList<>(8);
        List<Long> entryIdList = new ArrayList<>(8);
        Map<Long, DynamicObject> billFilterMap = new HashMap<>(8);
        DynamicObjectCollection taskbillentry = checkScheme.getDynamicObjectCollection("taskbillentry");
        // Entries with no bill reference are logged and skipped, so they get no id list, no index
        // and no created tasks; the three collections stay keyed by the same entry ids.
        for (DynamicObject taskbillItem : taskbillentry) {
            DynamicObject mulTaskBill = (DynamicObject) taskbillItem.get("multaskbill");
            if (mulTaskBill == null) {
                log.info("质检方案多选单据：业务单据不存在");
                continue;
            }
            billTypeIdList.add((Long) mulTaskBill.getPkValue());
            Long entryId = (Long) taskbillItem.getPkValue();
            entryIdList.add(entryId);
            billFilterMap.put(entryId, taskbillItem);
        }
        Long checkSchemeId = (Long) checkScheme.getPkValue();
        DynamicObject dySSCCenter = checkScheme.getDynamicObject("ssccenter");
        List<Long> sscIdList = new ArrayList<>();
        // The scheme's single shared-service center is the only value in the sscid in-filter.
        sscIdList.add(dySSCCenter.getLong("id"));
        DynamicObject taskType = checkScheme.get("tasktype") == null ? null :
                (DynamicObject) checkScheme.get("tasktype");
        Object taskTypeId = taskType == null ? null : taskType.getPkValue();
        String timeRangeType = checkScheme.getString("timeframe");
        Date startdate = checkScheme.getDate("startdate");
        Date enddate = checkScheme.getDate("enddate");
        // The returned map is read only for its startdate and enddate keys, in getPreTaskFilter.
        Map times = TaskDateUtil.getQueryTimeParams(timeRangeType,startdate,enddate);
        DynamicObjectCollection orgDyc = checkScheme.get("selectedorg") == null ? null :
                (DynamicObjectCollection) checkScheme.get("selectedorg");
        List orgList = new ArrayList();
        if (orgDyc != null && orgDyc.size() > 0) {
            for (DynamicObject item : orgDyc) {
                // Takes the org from the second property of each selectedorg row and collects its
                // primary key for the orgid in-filter.
                DynamicObject org = item.getDynamicObject(1);
                orgList.add(org.getPkValue());
            }
        }
        String isautoprocess = checkScheme.getString("isautoprocess");
        boolean isrepeatsample = checkScheme.getBoolean("isrepeatsample");
        String taskState = checkScheme.getString("taskstatus");
        List<String> taskStateList = QualityCheckSchemeUtil.getQualityCheckStatus(taskState);
        QFilter filterPreTask = getPreTaskFilter(billTypeIdList, taskTypeId,orgList,sscIdList,times, isautoprocess, taskStateList);
        log.info("质检方案多选单据: 前置过滤： " + filterPreTask);
        if (taskfilterObject != null){
            // and() is called without reassigning its result, so it must extend filterPreTask in
            // place, as getPreTaskFilter also relies on.
            filterPreTask.and(taskfilterObject.getQFilter());
            log.info("质检方案多选单据: 任务过滤： " + taskfilterObject.getQFilter());
        }
        ORM orm = ORM.create();
        int start = 0;
        int pageIndex = 0;
        @SuppressWarnings("unused") int oneCount = 0;
        // First page: rows 0 to 24999 of the matching task history ordered by id, with only the
        // five fields needed to split the page by bill type.
        DataSet preTaskDataSet = orm.queryDataSet("kd.ssc.task.common.QualityCheckSchemeNewUtil"
                + ".excuteQualityCheckTask", "task_taskhistory", TASK_DATA_SET_FIELD, filterPreTask.toArray(),
                "id", start, TASK_ID_PAGE);
        int samplingmethod = checkScheme.getInt("samplingmethod");
        List<DynamicObject> taskSet = null;
        Map<Long, List<Long>> extractedIdMap = new HashMap<>(8);
        Map<Object, List<Long>> validBillIds = new HashMap<>(16);
        Map<Object, Integer> validBillTaskIndex = new HashMap<>(16);
        Map<Object, DynamicObject> taskBillMap = new HashMap<>(billTypeIdList.size());
        // samplingmethod 1 means a fixed count per entry (samplesize, via the reservoir). Any
        // other value means a percentage (scale), applied after all pages are read.
        boolean isNumberSampling = 1 == samplingmethod;
        boolean latest = checkScheme.getBoolean("islatest");
        // When isrepeatsample is on, the scheme id is passed, otherwise null; removeRepeat drops
        // every returned id from each candidate batch.
        Set<Long> extractedIds = QualityCheckSchemeUtil.getExtractedTaskByOtherSchemes(isrepeatsample ? checkSchemeId : null);
        // Loops until a page comes back empty; each page is split across all entries before the
        // next page is queried.
        while (preTaskDataSet != null && preTaskDataSet.hasNext()) {
            for (Long entryId : entryIdList) {
                DynamicObject billDynamicObject = billFilterMap.get(entryId);
                Long billTypeId = billDynamicObject.getLong("multaskbill.id");
                // Each entry reads its own copy of the page, filtered to its bill type, so the
                // shared page DataSet stays available for the other entries. Try-with-resources
                // closes both the copy and the filtered set.
                try (DataSet dataSetCopy = preTaskDataSet.copy();
                     DataSet dataSet = dataSetCopy.where("billtype = " + billTypeId)) {
                    DynamicObjectCollection taskDys = ORMUtil.toDynamicObjectCollection(dataSet, "task_taskhistory");
                    // Bill-type settings are loaded once per bill type and cached for later pages
                    // and for other entries of that type.
                    DynamicObject dyTaskBill = taskBillMap.computeIfAbsent(billTypeId, QualityCheckSchemeUtil::getTaskBill);
                    boolean isNext = false;
                    String erpNumber = "";
                    String formId = "";
                    String formNumber = "";
                    if (dyTaskBill != null) {
                        Object erpId = dyTaskBill.get("externalerp.id");
                        formId = dyTaskBill.getString("bindbill.id");
                        DynamicObject dyExtendErp = QualityCheckSchemeUtil.getExtendErp(erpId);
                        formNumber = QualityCheckSchemeUtil.getBillIDNumber(formId);
                        if (dyExtendErp != null) {
                            erpNumber = dyExtendErp.getString("number");
                        }
                    }
                    if (NUMBER_NEXT_BASEXTENDERP.equalsIgnoreCase(erpNumber)) {
                        isNext = true;
                    }
                    QualityFilterPojo qualityFilterPojo = QualityCheckSchemeUtil.getFilterObject(billTypeId,
                            billDynamicObject, formNumber);
                    // The credit path applies the bill filter and then the pojo's credit filter
                    // JSON and app object; the EAS path applies the bill filter only.
                    if(isNext) {//询证单算法逻辑
                        List<DynamicObject> validTaskSet = QualityCheckSchemeUtil.getNextValidTaskSet(taskDys,
                                qualityFilterPojo.getBillFilterObject(), formNumber);
                        taskSet = QualityCheckCreditHelper.getNextValidTaskSet(validTaskSet,
                                qualityFilterPojo.getCreditFilterJson(), formNumber, qualityFilterPojo.getAppObj());
                    } else {//eas单算法逻辑
                        taskSet = QualityCheckSchemeUtil.getEasValidTaskSet(taskDys,
                                qualityFilterPojo.getBillFilterObject(), formNumber);
                    }
                    // Order matters: getLatestTask runs first, then ids taken by other schemes are
                    // removed, so removed tasks never reach reservoirSampling.
                    taskSet = QualityCheckSchemeUtil.getLatestTask(taskSet, latest);
                    taskSet = removeRepeat(taskSet, extractedIds);
                    int sampleNum = billDynamicObject.getInt("samplesize");
                    // Per-entry id list, presized to samplesize when that is positive and to 256
                    // otherwise; it survives across pages, so the sample covers the whole result.
                    List<Long> ids = validBillIds.computeIfAbsent(entryId, k -> {
                        int initSize = (sampleNum > 0 ? sampleNum : 256);
                        return new ArrayList<>(initSize);
                    });
                    // Running count of tasks seen for this entry across all pages. Without it the
                    // reservoir would restart its replacement odds on every page.
                    int taskIndex = validBillTaskIndex.computeIfAbsent(entryId, k -> 0);
                    // Keyed by bill type, not by entry, so entries sharing a bill type do not pick
                    // the same task.
                    List<Long> extractedIdList = extractedIdMap.computeIfAbsent(billTypeId, p -> new ArrayList<>(8));
                    taskIndex = reservoirSampling(taskSet, sampleNum, isNumberSampling, ids, extractedIdList,
                            taskIndex);
                    log.info("当前entryId = {}：质检类型 = {}，单据类型 = {}，当前批次符合条件的样本数 = {}，结束后当前样本集合数 = {}",entryId,
                            (isNumberSampling ? "样本数":"比例"), billTypeId, taskSet.size(), ids.size());
                    validBillTaskIndex.put(entryId, taskIndex);
                }
            }
            pageIndex++;
            // Offset of the next page; for example, pageIndex 2 starts at 50000.
            start = TASK_ID_PAGE * pageIndex;
            preTaskDataSet = orm.queryDataSet("kd.ssc.task.common.QualityCheckSchemeNewUtil.excuteQualityCheckTask",
                    "task_taskhistory", TASK_DATA_SET_FIELD,
                    filterPreTask.toArray(), "id", start, TASK_ID_PAGE);
        }
        if (preTaskDataSet != null){
            preTaskDataSet.close();
        }
        // The loop only collected ids; tasks are created here, after every page has been read.
        executeSum = doExecute(entryIdList, billFilterMap, validBillIds, checkScheme, entities,
                isNumberSampling, extractedIdMap);
        return executeSum;
	}

    /**
     * Removes, in place, the tasks whose id is in extractedIds and returns the same list; an empty
     * set leaves the list untouched.
     */
    private static List<DynamicObject> removeRepeat(List<DynamicObject> taskSet, Set<Long> extractedIds) {
        if (!extractedIds.isEmpty()) {
            taskSet.removeIf(next -> extractedIds.contains(next.getLong("id")));
        }
        return taskSet;
    }

    /**
     * 从符合条件的任务ID池随机抽样
     */
    private static List<Long> randomSampling(int sampleScale, boolean isNumberSampling, List<Long> ids,
                                             List<Long> extractedIdList) {
        // In count mode ids is returned as is, because the reservoir already holds the sample;
        // only percentage mode draws here.
        int actualSize = ids.size();
        List<Long> result = ids;
        if (!isNumberSampling) {
            // The count is rounded up and is taken before already extracted ids are removed. For
            // example, 250 ids at scale 10 give 25, and 7 ids at scale 10 give ceil(0.7) = 1.
            int sampleCount = (int) Math.ceil((actualSize) * (sampleScale/ 100.0));
            // Drops ids already taken by an earlier entry of the same bill type.
            ids.removeAll(extractedIdList);
            // If the requested count is not below what remains, every remaining id is kept; for
            // example, 25 requested from 20 remaining returns all 20.
            if (sampleCount < ids.size()) {
                // The indices come back as a Set, so each position is taken at most once.
                Set<Integer> sampleRandom = RandomUtil.generateRandom(0, ids.size(), sampleCount);
                List<Long> actualIds = new ArrayList<>(sampleCount);
                for (int index : sampleRandom) {
                    actualIds.add(ids.get(index));
                }
                result = actualIds;
            }
            if (!CollectionUtils.isEmpty(result)) {
                // Records the chosen ids so that later entries of the same bill type skip them.
                extractedIdList.addAll(result);
            }
        }
        return result;
    }

    /**
     *
     * 按照抽样方式批量抽样, 蓄水池算法
     * @return 处理后的任务序号
     */
    private static int reservoirSampling(List<DynamicObject> taskSet, int sampleNum,
                                         boolean isNumberSampling, List<Long> ids,
                                         List<Long> extractedIdList, int taskIndex) {
        // A null or empty batch returns taskIndex unchanged.
        if (!CollectionUtils.isEmpty(taskSet)) {
            for (DynamicObject task : taskSet) {
                long id = task.getLong("id");
                if (isNumberSampling) {
                    // Already extracted ids still advance taskIndex, so they count toward the seen
                    // total that sets the replacement odds.
                    if (extractedIdList.contains(id)) {//蓄水抽样已抽取的ID跳过
                        taskIndex++;
                        continue;
                    }
                    //朴素蓄水池抽样
                    if (ids.size() == sampleNum) {
                        // Once the list holds sampleNum ids, the current task overwrites a slot
                        // only if the drawn index is below sampleNum. For example, with sampleNum
                        // 3 and taskIndex 9, an index from RandomUtil.nextInt(10) of 0, 1 or 2
                        // replaces that slot. With sampleNum 0 the list counts as full from the
                        // start and stays empty.
                        int index = RandomUtil.nextInt(taskIndex + 1);
                        if (index < sampleNum) {
                            ids.set(index, id);
                        }
                    } else {
                        ids.add(id);
                    }
                } else {
                    // Percentage mode keeps every candidate; the random draw happens later, in
                    // randomSampling.
                    ids.add(id);
                }
                taskIndex++;
            }
            if (isNumberSampling) {
                if (!CollectionUtils.isEmpty(ids)) {
                    // After each batch the current list contents join the bill type's extracted
                    // list, including ids that a later replacement pushes out, so later entries of
                    // that type skip them.
                    extractedIdList.addAll(ids);
                }
            }
        }
        return taskIndex;
    }

	/**
	 * 按照抽样比例从任务池抽样(非蓄水池)，并生成质检任务
	 * @return 生成的质检任务总数
	 */
    private static int doExecute(List<Long> entryIdList, Map<Long, DynamicObject> billFilterMap,
            Map<Object, List<Long>> validBillIds, DynamicObject checkScheme, DynamicObject[] entities,
            boolean isNumberSampling, Map<Long, List<Long>> extractedIdMap) {
        int executeSum = 0;
        for (Long entryId : entryIdList) {
            // Entries with no collected ids are only logged.
            List<Long> ids = validBillIds.get(entryId);
            if (ids == null || ids.isEmpty()) {
                log.info("质检方案多选单据 entryId = {}: 未质检到符合要求的任务！", entryId);
            } else {
                DynamicObject billDynamicObject = billFilterMap.get(entryId);
                int scale = billDynamicObject.getInt("scale");
                Long billTypeId = billDynamicObject.getLong("multaskbill.id");
                List<Long> extractedIdList = extractedIdMap.computeIfAbsent(billTypeId, p -> new ArrayList<>(8));
                // Count mode gets ids back unchanged; percentage mode gets the random draw.
                ids = randomSampling(scale, isNumberSampling, ids, extractedIdList);
                //分批查询任务并生成质检任务
                for (int begin = 0; begin < ids.size(); begin = begin + RUNPAGESIZE) {
                    int end = begin + RUNPAGESIZE;
                    end = Math.min(end, ids.size());
                    List<Long> batchIds = ids.subList(begin, end);
                    QFilter inIds = new QFilter("id", "in", batchIds.toArray(new Long[0]));
                    DynamicObject[] tasks = BusinessDataServiceHelper.load("task_taskhistory",
                            selectEntityFields, new QFilter[]{inIds});
                    int executeCount = QualityCheckSchemeUtil.createQualityCheckTask(entities, checkScheme, entryId,
                            tasks);
                    executeSum = executeSum + executeCount;
                    // Dispatch handling runs after every batch, not once per entry.
                    QualityCheckSchemeUtil.handleDispatcherTask(checkScheme, entities);
                }
                // Clears the entry's ids once its tasks have been created.
                ids.clear();
                validBillIds.remove(entryId);
            }
        }
        return executeSum;
    }

    /**
	 * 前置过滤：已完成任务池、不在样本库、任务状态、单据类型、任务类型、组织、共享中心、是否自动处理及完成时间
	 * @return QFilter
	 */
	private static QFilter getPreTaskFilter(List<Long> billTypeIdList, Object taskTypeId, List orgList, List sscCentrIDList,
                                            Map times, String isautoprocess, List<String> taskStateList){
	    //已完成任务且任务不在样本库
		QFilter filterPoolType = new QFilter("pooltype", "=", TaskPoolTypeEnum.COMPLETE.getValue());
		// Only tasks not yet in a sample library (value 0) are candidates.
		QFilter  filterQualityLibId = new QFilter("qualitysamplelibrary", "=", 0);
		QFilter  filterState = new QFilter("state", "in", taskStateList);
		//多选单据类型
		QFilter  filterBillTypeID = new QFilter("billtype","in", billTypeIdList);
		//任务类型、组织机构
		QFilter  filterTaskTypeID = new QFilter("tasktypeid", "=", taskTypeId);
		QFilter  filterOrgID = new QFilter("orgid","in", orgList);
        //共享中心
        QFilter  filterSSCID = new QFilter("sscid","in", sscCentrIDList);
        //是否自动处理
        QFilter filterisautoprocess = null;
        // isautoprocess "0" or "1" builds a condition on autoprocess with that character; any
        // other value builds no autoprocess condition.
        if("0".equals(isautoprocess)){
            filterisautoprocess = new QFilter("autoprocess", "=", '0');
        }else if("1".equals(isautoprocess)){
            filterisautoprocess = new QFilter("autoprocess", "=", '1');
        }
		QFilter filter = filterPoolType.and(filterQualityLibId).and(filterState).and(filterBillTypeID).
		        and(filterTaskTypeID).and(filterOrgID).and(filterSSCID).and(filterisautoprocess);
        if (filterisautoprocess != null){
            filter.and(filterisautoprocess);
        }
        //时间范围
        Object startDate = times.get("startdate");
        Object endDate = times.get("enddate");
        // With both bounds present, the completion time must fall in the inclusive range;
        // otherwise any task that has a completion time qualifies.
        if (startDate != null && endDate != null) {
            QFilter filterCompleteTimeBegin = QFilter.of("completetime >= ? AND completetime <= ?",
                    new Object[] { startDate, endDate });
            filter.and(filterCompleteTimeBegin);
        }else{
            QFilter filterCompleteTimeNotNull = new QFilter("completetime", "is not null", null);
            filter.and(filterCompleteTimeNotNull);
        }
		return filter;
	}
}

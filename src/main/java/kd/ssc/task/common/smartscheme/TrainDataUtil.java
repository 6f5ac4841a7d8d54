/*
 * Builds training records for a quality-check model from quality-check tasks completed between
 * midnight two days ago and midnight tomorrow. getData loads those tasks and makes one
 * TaskAITrainDTO per task. It then fills the records in stages, each keyed a different way: by
 * source task, by a creator#ssc#handler key, and finally by bill type and bill id. Along the way
 * it adds the rejection flag, creator department and job, organization pattern, credit score,
 * extraction and share counts, handler accuracy, and per-bill line counts and amount totals. The
 * four public helpers below each run one query over a set of user ids and feed getData.
 */
package kd.ssc.task.common.smartscheme;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.common.TaskFilterEnum;

/**
 * Stateless utility; every method is static and uses only the constant entity keys below.
 */
public class TrainDataUtil {

    private static final Log logger = LogFactory.getLog(TrainDataUtil.class);

    /**
     * Entity key of the task history table, read by getData and by all but one of the helpers.
     */
    private static final String taskhistory = "task_taskhistory";
    private static final String tripreqbill = "er_tripreqbill";
    private static final String dailyloanbill = "er_dailyloanbill";
    private static final String dailyreimbursebill = "er_dailyreimbursebill";
    private static final String tripreimbursebill = "er_tripreimbursebill";
    private static final String marketaccountbill = "market_account_bill";
    private static final String channelaccountbill = "channel_account_bill";
    private static final String paymentbill = "task_paymentbill";
    /**
     * Bill entity keys whose bills are loaded in the last stage of getData; records for any other
     * bill type are still returned but keep empty nums and sum.
     */
    private static final Set<String> validBills = new LinkedHashSet<>
            (Arrays.asList(tripreqbill, dailyloanbill, dailyreimbursebill, tripreimbursebill, marketaccountbill, channelaccountbill, paymentbill));

    /**
     * 获取智能质检训练数据
     */
    public static List<TaskAITrainDTO> getData() {
        // 任务时间参数
        Calendar endTime = Calendar.getInstance();
        // The end bound is the start of tomorrow; run at 15:00 on some day, it becomes the next
        // midnight.
        endTime.add(Calendar.DAY_OF_MONTH, 1);
        endTime.set(Calendar.HOUR_OF_DAY, 0);
        endTime.set(Calendar.MINUTE, 0);
        endTime.set(Calendar.SECOND, 0);

        Calendar startTime = Calendar.getInstance();
        // The start bound is midnight two days back, so with the strict > and < filters the window
        // spans three calendar days.
        startTime.add(Calendar.DAY_OF_MONTH, -2);
        startTime.set(Calendar.HOUR_OF_DAY, 0);
        startTime.set(Calendar.MINUTE, 0);
        startTime.set(Calendar.SECOND, 0);

        // 查询任务结束的质检任务数据
        String selectQualityTask = "id,sourcetaskid,autoprocess,taskcreatetime,tasktypeid,billtype,billid,billnumber,creator,personid,sscid,reformperson,qualityresult";
        String orderByQualityTask = "completetime desc";
        // Keeps only tasks that belong to a quality sample library, excluding the marker for
        // non-quality-check tasks.
        QFilter qFilterQualityTask = new QFilter("qualitysamplelibrary", "!=", TaskFilterEnum.NOTQUACHECKTASK);
        qFilterQualityTask.and(new QFilter("completetime", ">", startTime.getTime()));
        qFilterQualityTask.and(new QFilter("completetime", "<", endTime.getTime()));
        // Restricts to bill types whose externalerp field equals this fixed id.
        qFilterQualityTask.and(new QFilter("billtype.externalerp", "=", Long.valueOf("427215148743160832")));
        qFilterQualityTask.and(new QFilter("state", "=", TaskStateEnum.QUA_CHECK_COMPLETED.getValue()));
        // Loads at most 10000 rows, newest completion first, so when more tasks match, the oldest
        // ones are the ones left out.
        DynamicObject[] qualityTasks = BusinessDataServiceHelper.load(taskhistory, selectQualityTask, qFilterQualityTask.toArray(),
                orderByQualityTask, 10000);
        // Returns null rather than an empty list when nothing matched; later stages can still
        // return an empty list, so callers see both.
        if (qualityTasks == null || qualityTasks.length == 0) return null;
        logger.info("推送智能质检训练数据，共推送质检任务数:" + qualityTasks.length);

        // 存放 任务历史id和质检任务数据转换数据的映射， 值为集合
        Map<Object, List<TaskAITrainDTO>> sTaskDtos = new HashMap<>(10);
        Set<Object> sourceTaskIds = new HashSet<>(10);
        // Bill entity key to bill ids, used later to load bills in bulk per type; an id appears
        // once per quality task, so repeats are possible.
        Map<String, List<Object>> allBills = new HashMap<>(16);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMM");
        Arrays.stream(qualityTasks).forEach(qTask -> {
            String billNumber = qTask.getString("billtype.bindbill.number");
            List<Object> billIds = allBills.get(billNumber);
            if (billIds == null) {
                billIds = new ArrayList<>(10);
                allBills.put(billNumber, billIds);
            }
            Long billId = qTask.getLong("billid");
            billIds.add(billId);
            // The id is the quality task's pk, create_month is the task creation time formatted
            // yyyyMM and parsed to an int, and label is "true" only when qualityresult is the
            // string "1". The empty strings are defaults for fields filled in later stages.
            TaskAITrainDTO dto = TaskAITrainDTO.builder().id(qTask.getPkValue() + "")
                    .record_num(qTask.getString("billnumber"))
                    .record_type(qTask.getString("billtype.bindbill.name"))
                    .billNumber(qTask.getString("billtype.bindbill.number"))
                    .billId(qTask.getString("billid"))
                    .create_month(Integer.parseInt(formatter.format(qTask.get("taskcreatetime"))))
                    .label("1".equals(qTask.get("qualityresult")) ? "true" : "false")
                    .project("")
                    .sum("")
                    .nums("")
                    .organization("")
                    .job("")
                    .department("")
                    .credit_score("")
                    .build();
            // Several quality tasks can share one source task, so each source task maps to a list
            // of records.
            Object sourcetaskId = qTask.get("sourcetaskid");
            sourceTaskIds.add(sourcetaskId);
            List<TaskAITrainDTO> trainDtos = sTaskDtos.get(sourcetaskId);
            if (trainDtos == null) {
                trainDtos = new ArrayList<>(10);
                sTaskDtos.put(sourcetaskId, trainDtos);
            }
            trainDtos.add(dto);
        });

        // 查询任务驳回数
        QFilter ifReturnFilter = new QFilter("jobid", "in", sourceTaskIds);
        ifReturnFilter.and("newjobstate", "=", TaskStateEnum.PAUSE.getValue());
        Map<Object, String> ifReturn = new HashMap<>(16);
        try (DataSet isRepulseDs = QueryServiceHelper.queryDataSet("TrainDataUtil.getData#ifReturn",
                "task_statechangehis", "id,newjobstate,jobid", new QFilter[]{ifReturnFilter}, null)
                .groupBy(new String[]{"jobid"}).count("repulse").finish()) {
            for (Row row : isRepulseDs) {
                // Grouping only yields jobs that have matching rows, so jobs never paused get no
                // entry here and default to "false" where the flag is read.
                ifReturn.put(row.get("jobid"), row.getInteger("repulse") > 0 ? "true" : "false");
            }
        }

        // 查询任务的历史信息对象
        DynamicObject[] sourceTasks = BusinessDataServiceHelper.load(sourceTaskIds.toArray(),
                EntityMetadataCache.getDataEntityType(taskhistory));
        // 创建人和任务人对应的转换数据对象映射，值为集合
        Map<String, List<TaskAITrainDTO>> creatorPersonDtos = new HashMap<>(16);
        // 任务创建人ID集合
        Set<Long> creatorIds = new HashSet<>(10);
        // 任务人ID集合
        Set<Object> personIds = new HashSet<>(10);
        Arrays.stream(sourceTasks).forEach(sTask -> {
            List<TaskAITrainDTO> dtosOfSourceTask = sTaskDtos.get(sTask.getPkValue());
            String department = "";
            String job = "";
            DynamicObjectCollection creator = sTask.getDynamicObjectCollection("creator.entryentity");
            // Takes the first entry of the creator's job list that is not part-time; if every
            // entry is part-time or the list is empty, department and job stay empty.
            for (DynamicObject entity : creator) {
                if (!entity.getBoolean("ispartjob")) {
                    department = entity.get("dpt") != null ? entity.get("dpt.name") + "" : "";
                    job = entity.get("position") != null ? entity.get("position") + "" : "";
                    break;
                }
            }
            for (TaskAITrainDTO dto : dtosOfSourceTask) {
                dto.setDepartment(department);
                dto.setJob(job);
                dto.setUser(sTask.get("usergroup") != null ? (sTask.get("usergroup.name") + "") : "");
                dto.setIf_exemption(sTask.getString("autoprocess"));
                dto.setTask_type(sTask.getString("tasktypeid.name"));
                // Falls back to "false" for source tasks with no PAUSE row.
                dto.setIf_return(ifReturn.get(sTask.getPkValue()) != null ? ifReturn.get(sTask.getPkValue()) : "false");
            }
            creatorIds.add(sTask.getLong("creator.id"));
            personIds.add(sTask.get("personid.id"));
            // The key is creatorId#sscId#personId. Later stages read segment 0 and segment 2 from
            // it and match credit and accuracy data by substring, so records of different source
            // tasks with the same three ids end up in one list.
            String key = sTask.getString("creator.id") + "#" + sTask.get("sscid.id") + "#" + sTask.get("personid.id");
            List<TaskAITrainDTO> dtosOf = creatorPersonDtos.get(key);
            if (dtosOf == null) {
                dtosOf = new ArrayList<>(10);
                creatorPersonDtos.put(key, dtosOf);
            }
            dtosOf.addAll(dtosOfSourceTask);
        });

        // The records stay reachable through creatorPersonDtos, so clearing this map only drops
        // the source-task index.
        sTaskDtos.clear(); // 释放空间

        // 生成组织属性的数据
        List<Long> creatorOrgIds = UserServiceHelper.getUserMainOrgIds(new ArrayList<>(creatorIds));
        // 查询创建人的部门信息
        QFilter creatorFilter = new QFilter("id", "in", creatorIds);
        creatorFilter.and(new QFilter("entryentity.ispartjob", "=", false));
        // 创建人和组织类型的映射
        Map<String, String> orgPatternMap = new HashMap<>(16);
        // The outer dataset supplies the organization pattern name per organization id, and the
        // inner query supplies each creator's non-part-time department ids.
        try(DataSet orgDs = QueryServiceHelper.queryDataSet("TrainDataUtil.getData#organization2",
                "bos_org", "id,orgpattern.name orgpattern", new QFilter[]{new QFilter("id", "in", creatorOrgIds)}, null)) {
            try (DataSet dsAll = QueryServiceHelper.queryDataSet("TrainDataUtil.getData#organization",
                    "bos_user", "id,entryentity.dpt as dptid", new QFilter[]{creatorFilter}, null);
                 DataSet orgResultDs = dsAll.join(orgDs).on("dptid", "id")
                         .select(new String[]{"id", "dptid"}, new String[]{"orgpattern"}).finish()) {
                for (Row row : orgResultDs) {
                    // The map is keyed by user id; if a creator has several matching department
                    // rows, the last row read wins.
                    orgPatternMap.put(row.getString("id"), row.getString("orgpattern"));
                }
            }
        }

        // 生成创建人信用值的数据
        DynamicObjectCollection creditValOfCreator = getCreditValOfCreator(creatorIds);
        // 生成创建人的抽取数的数据
        Map<String, Integer> extractNumMap = getExtractNumMap(creatorIds);
        // 生成任务人的非质检任务数的数据
        Map<String, Integer> shareNumMap = getShareNumMap(personIds);
        // 生成任务人准确率的数据
        Map<Object, String> accuracyPersons = getAccuracyPersons(personIds);

        // 单据key和转换数据的映射，值为集合
        Map<String, List<TaskAITrainDTO>> billDtos = new HashMap<>(16);
        // 设置 任务创建人和任务人对应的转换数据对象映射 的每个数据组件属性(多个属性)，并重新以单据规则转换
        creatorPersonDtos.forEach((key, dtosOf) -> {
            // Segments 0 and 2 of the key are the creator id and the handler id.
            String creatorId = key.split("#")[0];
            String personId = key.split("#")[2];
            dtosOf.forEach(dto -> {
                // A creator with no joined organization gets a null organization.
                dto.setOrganization(orgPatternMap.get(creatorId));
            });
            for (DynamicObject val : creditValOfCreator) {
                // The credit record matches when "userId#" appears anywhere in the key; the first
                // matching record wins and a null creditvalue becomes an empty string.
                String keyLike = val.getString("user") + "#";
                if (key.contains(keyLike)) {
                    dtosOf.forEach(dto -> {
                        dto.setCredit_score(val.get("creditvalue") != null ? val.getString("creditvalue") : "");
                    });
                    break;
                }
            }
            dtosOf.forEach(dto -> {
                // extract_num and share_num are null Integers when the creator or handler has no
                // counted tasks.
                dto.setExtract_num(extractNumMap.get(creatorId));
            });
            dtosOf.forEach(dto -> {
                dto.setShare_num(shareNumMap.get(personId));
            });
            for (Map.Entry<Object, String> entry : accuracyPersons.entrySet()) {
                String checkNum = entry.getValue();
                String keyLike = "#" + entry.getKey();
                // Accuracy is passed divided by total, to two decimals rounded half up; for "3#2"
                // that is 2/3, which gives 0.67. It is computed for every entry before the key
                // test.
                BigDecimal accuracy = new BigDecimal(checkNum.split("#")[1]).divide(new BigDecimal(checkNum.split("#")[0]), 2, BigDecimal.ROUND_HALF_UP);
                // Only groups whose key contains "#handlerId" are copied into billDtos, and output
                // is drawn only from billDtos. A group whose handler has no accuracy entry is
                // therefore never returned.
                if (key.contains(keyLike)) {
                    dtosOf.forEach(dto -> {
                        dto.setAccuracy(accuracy);
                        // Records are regrouped by "billNumber#billId" so the bill stage can find
                        // them from a loaded bill.
                        String billDtoKey = dto.getBillNumber() + "#" + dto.getBillId();
                        List<TaskAITrainDTO> dtosOfBill = billDtos.get(billDtoKey);
                        if (dtosOfBill == null) {
                            dtosOfBill = new ArrayList<>(10);
                            billDtos.put(billDtoKey, dtosOfBill);
                        }
                        dtosOfBill.add(dto);
                    });
                    break;
                }
            }
        });

        // Releases the intermediate maps; the records themselves live on in billDtos.
        creatorPersonDtos.clear(); // 释放空间
        shareNumMap.clear();
        orgPatternMap.clear();
        extractNumMap.clear();

        // 设置 单据key和转换数据的映射 的每个数据组件属性(其他单据独有的属性)
        List<TaskAITrainDTO> dtos = new ArrayList<>(10);
        allBills.forEach((billNumber, billIds) -> {
            if (validBills.contains(billNumber)) {
                // Loads all bills of one type in a single call, using the ids gathered from the
                // quality tasks.
                DynamicObject[] bills = BusinessDataServiceHelper.load(billIds.toArray(), EntityMetadataCache.getDataEntityType(billNumber));
                Arrays.stream(bills).forEach(bill -> {
                    String key = billNumber + "#" + bill.getPkValue();
                    List<TaskAITrainDTO> dtosOf = billDtos.get(key);
                    if (dtosOf != null) {
                        // The list is removed here and put back under the same key at the end of
                        // this block, so it stays in the output.
                        billDtos.remove(key);
                        int nums = 0;
                        double sums = 0d;
                        // nums adds up the row counts of the listed entry collections, and sums
                        // adds one amount field over one collection, counting null amounts as 0.
                        // For example, a trip request with 2 trip rows, 1 account row, and 3
                        // payment rows with dpamt 100, 50 and null gives nums 6 and sums 150.0.
                        switch (billNumber) {
                            case tripreqbill:
                                DynamicObjectCollection entry = bill.getDynamicObjectCollection("caspayentry");
                                nums += bill.getDynamicObjectCollection("tripentry").size();
                                nums += bill.getDynamicObjectCollection("accountentry").size();
                                nums += entry.size();
                                if (entry.size() > 0) {
                                    sums = entry.stream().mapToDouble(item -> item.get("dpamt") != null ? item.getBigDecimal("dpamt").doubleValue() : 0d).sum();
                                }
                                break;
                            case dailyloanbill:
                                entry = bill.getDynamicObjectCollection("expenseentryentity");
                                nums += entry.size();
                                nums += bill.getDynamicObjectCollection("accountentry").size();
                                nums += bill.getDynamicObjectCollection("caspayentry").size();
                                if (entry.size() > 0) {
                                    sums = entry.stream().mapToDouble(item -> item.get("expenseamount") != null ? item.getBigDecimal("expenseamount").doubleValue() : 0d).sum();
                                }
                                break;
                            case dailyreimbursebill:
                                entry = bill.getDynamicObjectCollection("expenseentryentity");
                                nums += entry.size();
                                nums += bill.getDynamicObjectCollection("invoiceentry").size();
                                nums += bill.getDynamicObjectCollection("writeoffmoney").size();
                                nums += bill.getDynamicObjectCollection("writeoffapply").size();
                                nums += bill.getDynamicObjectCollection("accountentry").size();
                                nums += bill.getDynamicObjectCollection("caspayentry").size();
                                nums += bill.getDynamicObjectCollection("invoiceitementry").size();
                                if (entry.size() > 0) {
                                    sums = entry.stream().mapToDouble(item -> item.get("expenseamount") != null ? item.getBigDecimal("expenseamount").doubleValue() : 0d).sum();
                                }
                                break;
                            case tripreimbursebill:
                                nums += bill.getDynamicObjectCollection("tripentry").size();
                                nums += bill.getDynamicObjectCollection("invoiceentry").size();
                                nums += bill.getDynamicObjectCollection("clearloanentry").size();
                                nums += bill.getDynamicObjectCollection("accountentry").size();
                                nums += bill.getDynamicObjectCollection("caspayentry").size();
                                // For this type the amount comes from the invoice item rows'
                                // excludeamount, and those rows also count toward nums.
                                entry = bill.getDynamicObjectCollection("invoiceitementry");
                                nums += entry.size();
                                if (entry.size() > 0) {
                                    sums = entry.stream().mapToDouble(item -> item.get("excludeamount") != null ? item.getBigDecimal("excludeamount").doubleValue() : 0d).sum();
                                }
                                break;
                            case marketaccountbill:
                                nums += bill.getDynamicObjectCollection("invoiceentity").size();
                                nums += bill.getDynamicObjectCollection("entryentity").size();
                                nums += bill.getDynamicObjectCollection("paymentdetail").size();
                                // For both account bill types the amount rows also count toward
                                // nums.
                                entry = bill.getDynamicObjectCollection("amountdetail");
                                nums += entry.size();
                                if (entry.size() > 0) {
                                    sums = entry.stream().mapToDouble(item -> item.get("amount") != null ? item.getBigDecimal("amount").doubleValue() : 0d).sum();
                                }
                                break;
                            case channelaccountbill:
                                nums += bill.getDynamicObjectCollection("invoiceentity").size();
                                nums += bill.getDynamicObjectCollection("paymentdetail").size();
                                entry = bill.getDynamicObjectCollection("amountdetail");
                                nums += entry.size();
                                if (entry.size() > 0) {
                                    sums = entry.stream().mapToDouble(item -> item.get("amount") != null ? item.getBigDecimal("amount").doubleValue() : 0d).sum();
                                }
                                break;
                            case paymentbill:
                                entry = bill.getDynamicObjectCollection("entries");
                                nums += entry.size();
                                if (entry.size() > 0) {
                                    sums = entry.stream().mapToDouble(item -> item.get("accountmoney") != null ? item.getBigDecimal("accountmoney").doubleValue() : 0d).sum();
                                }
                                break;
                        }
                        // A zero count or a sum that is not positive leaves the matching field as
                        // the empty-string default.
                        if (nums > 0 || sums > 0) {
                            // Copies into effectively final locals so the lambda below can read
                            // them.
                            int finalNums = nums;
                            double finalSum = sums;
                            dtosOf.forEach(dto -> {
                                if (finalNums >0) {
                                    dto.setNums(finalNums + "");
                                }
                                if (finalSum > 0) {
                                    dto.setSum(finalSum + "");
                                }
                            });
                        }
                        billDtos.put(key, dtosOf);
                    }
                });
            }
        });
        // 清除单据信息并汇总结果数据
        billDtos.values().forEach(value -> {
            value.forEach(dto -> {
                dto.setBillId(null);
                dto.setBillNumber(null);
                dtos.add(dto);
            });
        });

        // This count can be lower than the quality task count, because groups with no accuracy
        // match are dropped.
        logger.info("推送智能质检训练数据，实际推送数据数 :" + dtos.size());
        return dtos;
    }

    /**
     * Counts, per handler, the quality tasks fetched and how many passed, as "total#passed". A
     * handler with 3 tasks of which 2 passed yields "3#2". Only each handler's 50 newest
     * quality tasks, by completion time, are counted.
     */
    public static Map<Object, String> getAccuracyPersons(Set<Object> personIds) {
        // Reads the handlers' quality-sample tasks with no time limit, newest completion first, so
        // the 50-row cap keeps the most recent ones.
        QFilter filterAccuracy = new QFilter("personid", "in", personIds);
        filterAccuracy.and(new QFilter("qualitysamplelibrary", "!=", TaskFilterEnum.NOTQUACHECKTASK));
        DynamicObjectCollection accuracyBaseData = QueryServiceHelper.query(taskhistory,
                "id,personid,qualitystate,state,reformperson,qualityresult", filterAccuracy.toArray(), "completetime desc");
        Map<Object, String> accuracyPersons = new HashMap<>(16);
        accuracyBaseData.forEach(qTask -> {
            Object personId = qTask.get("personid");
            String checkNum = accuracyPersons.get(personId);
            // A handler seen for the first time starts from "0#0", so every stored value has a
            // total of at least 1 and the division in getData never sees a zero total.
            if (checkNum == null) {
                checkNum = "0#0";
            }
            int sum = Integer.parseInt(checkNum.split("#")[0]) + 1;
            // Rows past the 50th for a handler are skipped without changing the stored count.
            if (sum > 50) {
                return;
            }
            int num = Integer.parseInt(checkNum.split("#")[1]);
            String state = qTask.getString("state");
            // A task counts as passed only when qualityresult is "1" and its state is
            // quality-check completed.
            if (qTask.get("qualityresult").equals("1") && state.equals(TaskStateEnum.QUA_CHECK_COMPLETED.getValue())) {
                num++;
            }
            checkNum = sum + "#" + num;
            accuracyPersons.put(personId, checkNum);
        });
        // Clears the fetched rows once the counts are built; only the map is returned.
        accuracyBaseData.clear();
        return accuracyPersons;
    }

    /**
     * Counts, per handler, every history task marked as not being a quality-check task, with no
     * time limit. The map key is the handler id as a string, matching segment 2 of getData's
     * grouping key.
     */
    public static Map<String, Integer> getShareNumMap(Set<Object> personIds) {
        // 查询任务人的非质检任务数
        QFilter filterShareNum = new QFilter("personid", "in", personIds);
        filterShareNum.and(new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK));
        Map<String, Integer> shareNumMap = new HashMap<>(16);
        try (DataSet shareNumDs = QueryServiceHelper.queryDataSet("TrainDataUtil.getData#extractNum",
                taskhistory, "id,personid", filterShareNum.toArray(), null)
                .groupBy(new String[]{"personid"}).count("sharenum").finish()) {
            for (Row row : shareNumDs) {
                shareNumMap.put(row.getString("personid"), row.getInteger("sharenum"));
            }
        }
        return shareNumMap;
    }

    /**
     * Counts, per creator, every history task marked as not being a quality-check task, keyed by
     * the creator id as a string; creators with none are absent from the map.
     */
    public static Map<String, Integer> getExtractNumMap(Set<Long> creatorIds) {
        // 查询创建人的抽取数
        QFilter filterExtractNum = new QFilter("creator", "in", creatorIds);
        filterExtractNum.and(new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK));
        Map<String, Integer> extractNumMap = new HashMap<>(16);
        try (DataSet extractNumDs = QueryServiceHelper.queryDataSet("TrainDataUtil.getData#extractNum",
                taskhistory, "id,creator", filterExtractNum.toArray(), null)
                .groupBy(new String[]{"creator"}).count("extractnum").finish()) {
            for (Row row : extractNumDs) {
                extractNumMap.put(row.getString("creator"), row.getInteger("extractnum"));
            }
        }
        return extractNumMap;
    }

    /**
     * Returns the raw credit file rows of the given creators, so one creator can have several
     * rows; getData applies the first row that matches each key.
     */
    public static DynamicObjectCollection getCreditValOfCreator(Set<Long> creatorIds) {
        // 查询创建人的信用值
        final String selectCreditVal = "id,user,creditvalue";
        final QFilter filterCreditVal = new QFilter("user", "in", creatorIds);
        return QueryServiceHelper.query("task_creditfiles", selectCreditVal, filterCreditVal.toArray());
    }

}

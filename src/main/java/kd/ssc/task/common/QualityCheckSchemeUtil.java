/*
 * Runs sampling-based quality checks: it creates a sample library record for a check scheme, hands
 * it to a strategy class that samples source tasks and builds the quality-check tasks, then either
 * deletes the library when nothing was produced or writes back the scheme and library states. The
 * same library record ("task_qualitysamplelibrary") is the shared state for the rest of the class.
 * Later helpers recompute its state, expiry state, begin time, plan finish time and counters as
 * tasks are dispatched, deleted, expire or complete. Other helpers filter candidate tasks by a
 * scheme's bill condition, judge check points from their message records, and map libraries back
 * to their normal or smart schemes.
 */
package kd.ssc.task.common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.FilterRow;
import kd.bos.formula.FormulaEngine;
import kd.bos.government.observe.ObserveReporter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTaskSourceEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.enums.quality.SamplingTypeEnum;
import kd.ssc.task.business.quality.credit.CreditFilterCondition;
import kd.ssc.task.common.quality.QualityFilterPojo;
import kd.ssc.task.common.smartscheme.SmartQualitySchemeCheck;
import kd.ssc.task.common.workcalendar.CalWorkDateUtil;
import kd.ssc.task.dis.TaskAutoDisTaskPro;
import kd.ssc.task.util.TaskDateUtil;
import kd.ssc.task.util.UserUtil;
import kd.ssc.task.workcalendar.pojo.RemainingTimeInfo;
import kd.ssc.task.workcalendar.pojo.SimpleJob;

/**
 * 获取质检方案公共方法类
 **/

public class QualityCheckSchemeUtil {

    private static Log log = LogFactory.getLog(QualityCheckSchemeUtil.class);

    /**
     * Number of years added to the start date to get the end of the work-calendar window that
     * getPlanFinishTime loads, so one year of calendar from the start time is available.
     */
    private static final int INITCALENDARYEARRANGE = 1;
    /**
     * Field list that getCheckPointRecordColOrderByTime loads from "task_qualitymessagerecord";
     * ischeckok, reviewmethod, rebackcount and point are the fields that isCheckSuccessPoints and
     * isRectifyPassPoints read, so removing any of them changes those checks.
     */
    private static final String FIELD_QUALITYMESSAGERECORD =
            "point,qualitycheck,ischeckok,rebackcount,handlemethod,reviewmethod, entryentity.message,entryentity.datetime,entryentity.messagetype,entryentity.usercheck, entryentity.isnewmessage";
    private final static String NUMBER_NEXT_BASEXTENDERP = "KDCC";

    /**
     * 根据质检方案实现质检
     *
     * @param checkScheme 质检方案
     */
    public static Map<String, Object> qualityCheckByImplement(DynamicObject checkScheme, boolean isSmart) {
        // Wraps qualityCheck and never throws: "num" holds the created task count on success, and
        // on any exception it holds -1 together with the exception message under "error". In both
        // cases an observation point is recorded with the scheme id, the smart flag, the success
        // flag, the count and the elapsed milliseconds.
        long start = System.currentTimeMillis();
        Map<String, Object> result = new HashMap<>(2);
        int sum = 0;
        boolean isSuccess = false;
        try {
            int successCount = qualityCheck(checkScheme, isSmart);
            sum += successCount;
            result.put("num", sum);
            isSuccess = true;
        } catch (Exception e) {
            // -1 marks a failed run for the caller and is also the value sent with the observation
            // point, so a failure can be told apart from a run that produced zero tasks.
            sum = -1;
            result.put("num", sum);
            result.put("error", e.getMessage());
            log.error(checkScheme.getPkValue() + "抽检执行失败", e);
        }
        // 记录观察点
        Map<String, String> labels = new HashMap<>(4);
        // Labels are built after the try block so the observation is reported on both the success
        // path and the failure path.
        labels.put("schemeId", String.valueOf(checkScheme.getPkValue()));
        labels.put("isSmart", String.valueOf(isSmart));
        labels.put("success", String.valueOf(isSuccess));
        ObserveReporter.record("ssc", null, "ssc_exeQualityScheme", new Date(), labels, sum, System.currentTimeMillis() - start);
        return result;
    }

    /**
     * 根据不同的抽检方案获取单据数据，生成质检样本库和质检任务。
     *
     * @param checkScheme 质检方案（确保不为空）
     * @param isSmart     是否智能方案
     * @return 实际生成质检任务数
     */
    public static int qualityCheck(DynamicObject checkScheme, boolean isSmart) {
        // Three steps that must stay in this order: create and save the sample library, let the
        // smart, dimension-average or multi-bill strategy sample tasks into it, then run
        // afterExcuteOperation. The last step sits in finally, so when the strategy throws,
        // retCount is still 0 and the new library is deleted before the exception is rethrown.
        int retCount = 0;
        // 第一步：生成质检样本库
        DynamicObject[] entities = createQualitySampleLibrary(checkScheme, isSmart);
        // The library is created outside this try, so a failure while saving it propagates
        // directly, and afterExcuteOperation does not run for a library that does not exist.
        try {
            // 第二步:生成质检任务
            if (isSmart) {
                retCount = SmartQualitySchemeCheck.executeQualityCheckTask(checkScheme, entities);
            } else {
                // Smart schemes ignore samplingtype. For normal schemes, only the
                // dimension-average value picks DimensionAverageCheckSchemeUtil; every other
                // value, including an empty one, goes to MultQualityCheckSchemeUtil.
                String samplingType = checkScheme.getString("samplingtype");
                if (SamplingTypeEnum.DIMENSION_AVERAGE.getValue().equals(samplingType)) {
                    retCount = DimensionAverageCheckSchemeUtil.executeQualityCheckTask(checkScheme, entities);
                } else {
                    retCount = MultQualityCheckSchemeUtil.excuteQualityCheckTask(checkScheme, entities);
                }
            }
        } catch (Exception e) {
            log.error("质检方案多选单据,QualityCheckSchemeUtil.class.qualityCheck():", e);
            throw e;
        } finally {
            //第三步 执行任务生成之后的操作
            afterExcuteOperation(checkScheme, entities, retCount);
        }
        return retCount;
    }

    /**
     * 根据质检方案创建质检样本库对象
     *
     * @param checkScheme 质检方案
     * @param isSmart     是否智能抽检
     * @return 创建完成的质检样本库
     */
    public static DynamicObject[] createQualitySampleLibrary(DynamicObject checkScheme, boolean isSmart) {
        // 定义质检样本库业务实体，段落编号
        DynamicObject sampleLibInfo = BusinessDataServiceHelper.newDynamicObject("task_qualitysamplelibrary");
        // The library number is the scheme number plus a timestamp accurate to the second (see
        // getQualitySampleLibraryNumber). It is used as both number and name, while simplename is
        // the localized "<scheme number>-样本库" label.
        String qslNumber = getQualitySampleLibraryNumber(checkScheme.getString("number"));
        String simplename = String
                .format(ResManager.loadKDString("%s-样本库", "QualityCheckSchemeUtil_0", "ssc-task-formplugin"), checkScheme.getString("number"));
        Object userId = UserUtil.getUserID();

        // Creation time is cut to minute precision by formatting with "yyyy-MM-dd HH:mm".
        Date startDate = new Date(System.currentTimeMillis());
        Date startTime = TaskDateUtil.formatDate(startDate, "yyyy-MM-dd HH:mm");

        sampleLibInfo.set("number", qslNumber);
        sampleLibInfo.set("name", qslNumber);
        sampleLibInfo.set("simplename", simplename);
        // The library starts audited ("C"), to be dispatched and not expired; afterExcuteOperation
        // later moves state to "1" when nothing is left to dispatch.
        sampleLibInfo.set("status", "C");
        sampleLibInfo.set("creator", userId);
        sampleLibInfo.set("createtime", startTime);
        sampleLibInfo.set("enable", Integer.valueOf(1));

        sampleLibInfo.set("checkscheme", checkScheme.get("id"));
        sampleLibInfo.set("description", checkScheme.get("description"));
        // Uses the same to-be-dispatched value that tasks carry in pooltype, so library state and
        // task pool type share one code.
        sampleLibInfo.set("state", TaskPoolTypeEnum.TO_BE_DIS.getValue());// 待分配
        sampleLibInfo.set("expirestate", "1");// 无超期
        if (isSmart) {
            sampleLibInfo.set("smartcheckscheme", checkScheme.get("id"));
            sampleLibInfo.set("issmart", "1");
        }

        // 保存
        long id = DB.genLongId("t_tk_checksamplelibrary");
        // The id is generated before saving so the record can be reloaded by that id right after
        // the save.
        sampleLibInfo.set("id", id);
        DynamicObject[] entities = SaveServiceHelper.save(new DynamicObject[]{sampleLibInfo});
        // Reloads the saved record so callers get a fully loaded object of the library type,
        // including the "entryentity" collection that createQualityCheckTask appends to. The array
        // always holds this single library.
        entities = BusinessDataServiceHelper.load(new Object[]{id}, sampleLibInfo.getDynamicObjectType());

        log.info(String.format("编码：%s 的样本库生成成功!", qslNumber));
        return entities;
    }

    /**
     * 多选/单选单据后任务操作,生成质检任务
     *
     * @param entities        质检样本库
     * @param checkScheme     质检方案信息
     * @param qualityCheckSet 抽检后的结果集
     * @return 实际生成质检任务数
     */
    public static int createQualityCheckTask(DynamicObject[] entities, DynamicObject checkScheme, DynamicObject[] qualityCheckSet) {
        return createQualityCheckTask(entities, checkScheme, null, qualityCheckSet);
    }

    /**
     * 多选/单选单据后任务操作,生成质检任务
     *
     * @param entities        质检样本库
     * @param checkScheme     质检方案信息
     * @param entryId         pkid 用于分录定位
     * @param qualityCheckSet 抽检后的结果集
     * @return 实际生成质检任务数
     */
    public static int createQualityCheckTask(DynamicObject[] entities, DynamicObject checkScheme, Long entryId,
            DynamicObject[] qualityCheckSet) {
        // Returns 0 without saving anything when there is no library or no sampled source task.
        // Callers such as afterExcuteOperation treat 0 as "nothing created" and remove the
        // library.
        int ret = 0;
        if (entities == null || entities.length == 0) {
            log.info("质检样本库不能为空!");
            return ret;
        }
        if (qualityCheckSet == null || qualityCheckSet.length == 0) {
            log.info("未获取到任务质检任务!");
            return ret;
        }

        // Only the first library in the array is used; every new task points at it through
        // qualitysamplelibrary.
        DynamicObject sampleLibrary = entities[0];
        Object sampleLibraryId = sampleLibrary.getPkValue();
        DynamicObject qualitychecktasktype = (DynamicObject) checkScheme.get("qualitychecktasktype");
        String dismethod = checkScheme.getString("dismethod");
        Object tasktypeid = qualitychecktasktype.getPkValue();
        String autoprocessforcheck = checkScheme.getString("isautoprocess");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HHmmssSSS");
        List<DynamicObject> needSaveTasks = new ArrayList<>(10);
        // Builds one "task_task" quality-check task per sampled source task. Most fields are
        // copied from the source, sourcetaskid links back to it, and the task type, dispatch
        // state, resttime and autoprocessforcheck come from the scheme.
        for (DynamicObject task : qualityCheckSet) {
            DynamicObject qualityCheckTask = BusinessDataServiceHelper.newDynamicObject("task_task");
            // The bill number is "ZJRW-" plus the current time formatted as "yyyy-MM-dd
            // HHmmssSSS", taken once for each task.
            String date = sdf.format(new Date());
            qualityCheckTask.set("billno", String.format("ZJRW-%s", date));
            qualityCheckTask.set("sourcetaskid", task.get("id"));
            qualityCheckTask.set("subject", task.get("subject"));
            qualityCheckTask.set("billtype", task.get("billtype"));
            String billId = task.getString("billid");
            qualityCheckTask.set("billid", billId);
            // billlongid is filled only when billid is purely numeric; for example "123456" gives
            // 123456L, while a bill id with letters leaves billlongid unset.
            if (StringUtils.isNumeric(billId)) {
                qualityCheckTask.set("billlongid", Long.parseLong(billId));
            }
            qualityCheckTask.set("tasktypeid", tasktypeid);
            qualityCheckTask.set("billnumber", task.get("billnumber"));
            qualityCheckTask.set("bizdata_tag", task.get("bizdata_tag"));
            qualityCheckTask.set("orgid", task.get("orgid"));
            qualityCheckTask.set("sscid", task.get("sscid"));
            qualityCheckTask.set("billstatus", "A");
            qualityCheckTask.set("pooltype", TaskPoolTypeEnum.TO_BE_DIS.getValue());// 待分配
            qualityCheckTask.set("qualitystate", TaskPoolTypeEnum.TO_BE_DIS.getValue());// 待质检
            qualityCheckTask.set("taskcreatetime", new Date());
            qualityCheckTask.set("creator", task.get("creator"));
            qualityCheckTask.set("source", task.get("source"));
            qualityCheckTask.set("qualitysamplelibrary", sampleLibraryId);
            qualityCheckTask.set("innermsg", task.get("innermsg"));
            qualityCheckTask.set("apprevalmessage", task.get("apprevalmessage"));
            // Scheme dismethod "1" means automatic dispatch: the task starts in the
            // to-be-dispatched state that handleDispatcherTask picks up. Any other value leaves it
            // waiting for manual dispatch, which handleDispatcherTask's filter excludes.
            if ("1".equals(dismethod)) {//自动分配
                qualityCheckTask.set("state", TaskStateEnum.TO_BE_DIS.getValue());
            } else {//手工分配
                qualityCheckTask.set("state", TaskStateEnum.TO_BE_MANUAL_DIS.getValue());
            }
            qualityCheckTask.set("tasklevelid", task.get("tasklevelid"));
            qualityCheckTask.set("createruleid", task.get("createruleid"));
            qualityCheckTask.set("imageok", task.get("imageok"));
            qualityCheckTask.set("flagmsg", task.get("flagmsg"));
            qualityCheckTask.set("createtime", new Date());
            qualityCheckTask.set("imageuploadtime", task.get("imageuploadtime"));
            qualityCheckTask.set("coefficient", task.get("coefficient"));
            qualityCheckTask.set("multistate", task.get("multistate"));
            // resttime takes the scheme's task duration, the same value getPlanFinishTime reads as
            // a number of hours.
            qualityCheckTask.set("resttime", checkScheme.get("taskduration"));
            qualityCheckTask.set("level", task.get("level"));
            // 进度预警信息
            qualityCheckTask.set("expirestate", "1");// 设定默认预警信息
            qualityCheckTask.set("extenderp", task.get("extenderp"));
            qualityCheckTask.set("autoprocess", task.get("autoprocess"));
            //签核扩展信息
            qualityCheckTask.set("auditor", task.get("auditor"));
            qualityCheckTask.set("assignid", task.get("assignid"));
            qualityCheckTask.set("procinstid", task.get("procinstid"));
            qualityCheckTask.set("oldtaskstate", task.get("oldtaskstate"));
            qualityCheckTask.set("recyclestate", task.get("recyclestate"));
            qualityCheckTask.set("unpassreasonid", task.get("unpassreasonid"));
            qualityCheckTask.set("info", task.get("info"));
            qualityCheckTask.set("consignerid", task.get("consignerid"));
            qualityCheckTask.set("flowbackstgid", task.get("flowbackstgid"));
            qualityCheckTask.set("waittime", task.get("waittime"));
            qualityCheckTask.set("islastaudit", task.get("islastaudit"));
            qualityCheckTask.set("imagenumber", task.get("imagenumber"));
            qualityCheckTask.set("reverseoprt", task.get("reverseoprt"));
            qualityCheckTask.set("oprt", task.get("oprt"));
            qualityCheckTask.set("sysbillid", task.get("sysbillid"));
            qualityCheckTask.set("orglongnumber", task.get("orglongnumber"));
            qualityCheckTask.set("unpassreasondesc", task.get("unpassreasondesc"));
            // 自动处理为否,默认将整改人填上
            Boolean isAutoprocess = task.getBoolean("autoprocess");
            // When the source task was not auto-processed, its handler (personid) becomes the
            // rectification person. getBoolean's result is unboxed here.
            if (!isAutoprocess) {
                qualityCheckTask.set("reformperson", task.get("personid"));
            }
            // A new quality task starts with an empty result; the result is written later, when
            // the check is done.
            qualityCheckTask.set("qualityresult", "");// 起跑线上质检结果为空
            qualityCheckTask.set("autoprocessforcheck",autoprocessforcheck);

            //任务单据信息
            DynamicObjectCollection taskBillInfo = task.getDynamicObjectCollection("billinfoentry");

            // Only four fields of each bill-info entry row (cost department, expense amount,
            // expense item, supplier) are copied into the new task's own entry collection.
            if (!CollectionUtils.isEmpty(taskBillInfo)) {
                DynamicObjectCollection qualityCheckTaskBillInfo = qualityCheckTask
                        .getDynamicObjectCollection("billinfoentry");
                for (DynamicObject billInfo : taskBillInfo) {// 将任务单据信息复制到质检任务中
                    DynamicObject billInfoCopy = qualityCheckTaskBillInfo.addNew();
                    billInfoCopy.set("costdept", billInfo.get("costdept"));
                    billInfoCopy.set("expenseamount",
                            billInfo.get("expenseamount"));
                    billInfoCopy.set("expenseitem",
                            billInfo.get("expenseitem"));
                    billInfoCopy.set("supplier", billInfo.get("supplier"));
                }
            }
            needSaveTasks.add(qualityCheckTask);
        }

        DynamicObject[] qualityCheckTaskArray = new DynamicObject[needSaveTasks.size()];
        needSaveTasks.toArray(qualityCheckTaskArray);
        // All tasks are saved in one call. The returned array's length is the count reported to
        // the caller, so a save that returns nothing counts as 0 tasks.
        DynamicObject[] saveRet = SaveServiceHelper.save(qualityCheckTaskArray);
        if (saveRet != null && saveRet.length > 0) {
            // 保存成功后，给分录部分赋值
            if (entryId != null && entryId != 0) {
                // With a scheme entry id, one row per saved task (task id plus scheme entry id) is
                // added to the library's "entryentity" collection in memory. This method does not
                // save the library, so the rows persist only when the caller later saves the same
                // object.
                DynamicObjectCollection entryEntityCols = sampleLibrary.getDynamicObjectCollection("entryentity");
                for (DynamicObject retDo : saveRet) {
                    DynamicObject taskRecord = new DynamicObject(entryEntityCols.getDynamicObjectType());
                    taskRecord.set("taskid", retDo.getPkValue());
                    taskRecord.set("schemeentryid", entryId);
                    entryEntityCols.add(taskRecord);
                }
                sampleLibrary.set("entryentity", entryEntityCols);
            }
            // The count is the number of saved tasks, not the size of qualityCheckSet.
            ret = saveRet.length;
            log.info(String.format("质检任务生成成功，共生成%s条质检任务", ret));
        }
        return ret;
    }

    /**
     * 处理派单维度为快速派单的情况
     *
     * @param checkScheme 质检方案
     * @param entities    质检样本库
     */
    public static void handleDispatcherTask(DynamicObject checkScheme, DynamicObject[] entities) {
        // Acts only for automatic dispatch ("1"); for manual dispatch the new tasks stay where
        // they are.
        String dismethod = checkScheme.getString("dismethod");
        if ("1".equals(dismethod)) {
            List<Object> libIds = new ArrayList<>(10);
            for (DynamicObject item : entities) {
                libIds.add(item.get("id"));
            }

            TaskAutoDisTaskPro taskAutoDisTaskPro = new TaskAutoDisTaskPro();
            // Dispatches every task of the given libraries except those waiting for manual
            // dispatch, through TaskAutoDisTaskPro with the AUTO_DIS_2 source and false as its
            // last argument.
            QFilter filterSampleLibId = new QFilter("qualitysamplelibrary", QCP.in, libIds);
            QFilter stateFil = new QFilter("state", QCP.not_equals, TaskStateEnum.TO_BE_MANUAL_DIS.getValue());
            // 调用快速派单
            taskAutoDisTaskPro.autdoDis(filterSampleLibId.and(stateFil), DisTaskSourceEnum.AUTO_DIS_2, false);
        }

    }

    /**
     * 单据动态/智能方案选择-判断是否需要回写方案/样本库
     *
     * @param checkScheme 方案对象
     * @param libEntities 质检样本库对象
     * @param retCount    新建质检任务数
     */
    private static void afterExcuteOperation(DynamicObject checkScheme, DynamicObject[] libEntities, int retCount) {
        // With no library there is nothing to clean up or write back.
        if (libEntities == null || libEntities.length == 0) {
            return;
        }
        // Zero created tasks: the libraries made for this run are removed. Tasks linked to them
        // are deleted first, then the library records, so no task keeps pointing at a deleted
        // library.
        if (retCount == 0) {// 质检任务实际生成0条，删除已生成的任务和样本库
            List ids = new ArrayList<>(10);
            for (DynamicObject dy : libEntities) {
                ids.add(dy.getPkValue());
            }
            // Both filters use the library primary keys: "id" selects the library rows, and
            // "qualitysamplelibrary" selects the tasks that reference them.
            QFilter filter = new QFilter("id", "in", ids);
            QFilter quaSamplFilter = new QFilter("qualitysamplelibrary", "in", ids);
            // 删除任务，删除样本库
            DeleteServiceHelper.delete("task_task", new QFilter[]{quaSamplFilter});
            DeleteServiceHelper.delete("task_qualitysamplelibrary", new QFilter[]{filter});
            log.info(String.format("质检任务生成0条，清除已生成的质检样板库：%s", ids));
        } else {// 回写方案/样本库状态
            // On success the scheme is saved with status "C" before the libraries are updated,
            // whatever the dispatch method.
            checkScheme.set("status", "C");
            SaveServiceHelper.save(new DynamicObject[]{checkScheme});
            String dismethod = checkScheme.getString("dismethod");
            // Under automatic dispatch a library moves to state "1" (dispatched) only when no
            // to-be-dispatched task remains in it. Libraries whose tasks are still waiting keep
            // their to-be-dispatched state.
            if ("1".equals(dismethod)) {// 自动分配
                for (DynamicObject dy : libEntities) {
                    Object id = dy.get("id");
                    // 若样本库里没有未分配的，则修改样本库状态为已分配
                    if (!isExistUndispatcheredTask(id)) {
                        // isExistUndispatcheredTask queries the saved tasks, so at this point it
                        // sees the tasks created in this run.
                        dy.set("state", "1");
                    }
                    dy.set("totalnum", Integer.valueOf(retCount));// 总数
                    dy.set("status", "C");
                }
            } else {
                for (DynamicObject dy : libEntities) {
                    dy.set("totalnum", Integer.valueOf(retCount));// 总数
                    dy.set("status", "C");
                }
            }
            // Saves totalnum, which is set to the number of tasks created in this run, plus status
            // and state. Any scheme-entry rows added in memory by createQualityCheckTask to these
            // same objects are saved here as well.
            SaveServiceHelper.save(libEntities);
        }
    }

    /**
     * 根据方案单据中的过滤条件json，获取查询质检方案单据的参数
     *
     * @param billTypeId        单据类型ID
     * @param billDynamicObject 方案单据行
     * @param formNumber        查询表单编码
     * @return 过滤对象
     */
    public static QualityFilterPojo getFilterObject(Object billTypeId, DynamicObject billDynamicObject,
        String formNumber) {

        // Returns an empty pojo when both JSON strings are empty; callers then get null filter
        // fields, which getNextValidTaskSet and isExistFilterToEas treat as "no condition".
        QualityFilterPojo qualityFilterPojo = new QualityFilterPojo();
        String billConditionjson = billDynamicObject
            .getString("conditionjson");
        String creditFilterJson = billDynamicObject.getString("creditjson_tag");
        if (StringUtils.isEmpty(billConditionjson) && StringUtils.isEmpty(creditFilterJson)) {
            return qualityFilterPojo;
        }
        // The bill condition JSON is parsed into a FilterCondition and built against the metadata
        // of formNumber, so field names in the condition must exist on that form.
        if (StringUtils.isNotBlank(billConditionjson)) {
            FilterCondition billfilterCondition = SerializationUtils
                .fromJsonString(billConditionjson, FilterCondition.class);
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(formNumber);
            final FilterBuilder filterBuilder = new FilterBuilder(entityType, billfilterCondition);
            filterBuilder.buildFilter(false);
            FilterObject billFilterObject = filterBuilder.getFilterObject();
            qualityFilterPojo.setBillFilterObject(billFilterObject);
            log.info("质检方案多选单据: " + billTypeId + "，抽检参数条件：" + billFilterObject.getFilter());
        }
        // Credit conditions are kept twice: as the raw JSON and as the application object read
        // from it, so later steps can use either without parsing again.
        if (StringUtils.isNotBlank(creditFilterJson)) {
            // 获取到的creditFilterJson 转CreditFilterCondition对象
            CreditFilterCondition creditFilterCondition = SerializationUtils
                .fromJsonString(creditFilterJson, CreditFilterCondition.class);
            qualityFilterPojo.setAppObj(creditFilterCondition.getAppObj());
            qualityFilterPojo.setCreditFilterJson(creditFilterJson);
            log.info("质检方案多选单据: " + billTypeId + "，信用参数条件：" + creditFilterJson + "，信用应用对象：" + creditFilterCondition
                .getAppObj());
        }
        return qualityFilterPojo;
    }

    /**
     * 根据源任务 批量查询可用任务
     *
     * @param nextDys      源任务数据
     * @param filterObject 过滤任务单据对象
     * @param formNumber   单据表单编码
     * @return 可用任务
     */
    public static List<DynamicObject> getNextValidTaskSet(DynamicObjectCollection nextDys, FilterObject filterObject, String formNumber) {
        // Keeps only the source tasks whose bill still exists in formNumber and, when a filter is
        // given, matches it. A null or empty input gives an empty list.
        List<DynamicObject> ret = new ArrayList<>();
        if (nextDys == null || nextDys.size() == 0) {
            return ret;
        }

        // A null filter object means only the existence of the bill by id is checked.
        QFilter filter = (filterObject == null ? null : filterObject.getQFilter());

        Map<Long, List<DynamicObject>> taskMap = new HashMap<>(16);
        Set<Long> voucherIds = new HashSet<>();
        // Groups tasks by billid so that one query on bill ids can decide for all of them; several
        // tasks on the same bill share one group.
        for (DynamicObject task : nextDys) {
            long billId = task.getLong("billid");
            voucherIds.add(billId);

            List<DynamicObject> taskIdsForBill = taskMap.computeIfAbsent(billId, k -> new ArrayList<>(128));
            taskIdsForBill.add(task);
        }
        // The id filter is combined with the scheme's bill filter through and(), so a bill must
        // match both to count.
        QFilter filterBillId = new QFilter("id", "in", voucherIds);
        if (filter != null) {
            filterBillId.and(filter);
        }
        DynamicObjectCollection dyVoucherCol = QueryServiceHelper.query(formNumber, "id",
                filterBillId.toArray());
        if (dyVoucherCol == null || dyVoucherCol.size() == 0) {
            return ret;
        }
        // Worked example: tasks A and B on bill 10, C on bill 11, and the query returns only id
        // 10; the result is [A, B].
        Long voucherId = 0L;
        List<DynamicObject> dyTask = null;
        for (DynamicObject item : dyVoucherCol) {
            voucherId = item.getLong("id");
            // remove() takes each group out of the map, so a bill id that the query returns twice
            // adds its tasks only once.
            dyTask = taskMap.remove(voucherId);
            if (dyTask == null) {
                continue;
            }
            ret.addAll(dyTask);
        }
        return ret;
    }

    /**
     * 遍历EAS存在单据的任务，判断是否是符合条件的单据。
     *
     * @param easDyCols EAS存在单据的任务
     * @param filterObject 过滤任务单据对象
     * @param formNumber 存在单据表单id
     * @return 符合条件的eas单据的任务
     */
    public static List<DynamicObject> getEasValidTaskSet(DynamicObjectCollection easDyCols, FilterObject filterObject, String formNumber) {
        // For tasks whose bill data travels with the task as JSON in bizdata_tag, rather than as a
        // stored bill: each task's JSON is rebuilt into a DynamicObject of formNumber and tested
        // against the filter in memory.
        List<DynamicObject> ret = new ArrayList<>();
        if (easDyCols == null || easDyCols.size() == 0) {
            return ret;
        }
        // Each task is handled on its own: a deserialisation or formula error is logged and only
        // that task is left out, while the loop goes on with the rest.
        for (DynamicObject easTask : easDyCols) {
            // 将任务带出的单据json转换为单据数据
            String bizdata = easTask.getString("bizdata_tag");
            boolean isExist = false;
            try {
                // The binder is built from a new empty object of formNumber so the JSON is read
                // with that form's property types.
                DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(
                        BusinessDataServiceHelper.newDynamicObject(formNumber).getDynamicObjectType());
                DcJsonSerializer jser = new DcJsonSerializer(binder);
                DynamicObject dataEntity = (DynamicObject) jser.deserializeFromString(bizdata, null);
                isExist = isExistFilterToEas(filterObject, dataEntity);
                if (isExist) {
                    ret.add(easTask);
                }
            } catch (Exception e) {
                log.error(String.format("获取EAS存在单据的任务出错，错误信息：%s", e));
            }
        }
        return ret;
    }

    /**
     * Decides whether one deserialised bill matches the filter by evaluating the filter's QFilter
     * text as an Excel formula. The variables are the bill values for each field named in the
     * filter rows.
     */
    private static boolean isExistFilterToEas(FilterObject filterObject, DynamicObject dataEntity) {
        // 如果过滤条件=null，抽检全部。
        if (filterObject == null) {
            // A null filter means the scheme checks every bill, so the bill always matches.
            return true;
        }
        // The QFilter string is the formula text and the field map supplies its variables, so the
        // keys in the map must match the full field names used in that text.
        List<FilterRow> filterRow = filterObject.getFilterRows();
        String filterStr = filterObject.getQFilter().toString();
        HashMap<String, Object> map = new HashMap<>();
        FilterField filterField = null;
        String entityKey = null;
        String fieldname = null;
        String key = null;
        Object value = null;
        // 比较过滤条件
        for (int i = 0; i < filterRow.size(); i++) {
            // Each filter row contributes one variable, keyed by its full field name.
            filterField = filterRow.get(i).getFilterField();
            entityKey = filterField.getEntityKey();
            fieldname = filterField.getFieldName();
            key = filterField.getFullFieldName();
            // For an entry field, the loop leaves value holding the field of the last entry row,
            // so only that row's value reaches the formula.
            if (StringUtils.isNotBlank(entityKey)) {
                // 分录字段
                DynamicObjectCollection entities = dataEntity.getDynamicObjectCollection(entityKey);
                for (DynamicObject item : entities) {
                    value = item.get(fieldname);
                }
            } else {
                // 单据头字段
                value = dataEntity.get(key);
            }
            map.put(key, value);
        }
        // The formula engine's result is cast straight to boolean, so the formula must produce a
        // Boolean.
        Object result = FormulaEngine.execExcelFormula(filterStr, map);
        return (boolean) result;
    }

    /**
     * 根据FormId 获取BillNumber
     *
     * @param formId 单据PK
     * @return 单据编码
     */
    public static String getBillIDNumber(String formId) {
        // Looks up "bos_formmeta" by form id and returns its number; null when no metadata record
        // has that id.
        QFilter filterbindbill = new QFilter("id", "=", formId);
        DynamicObject formMeta = BusinessDataServiceHelper
                .loadSingle("bos_formmeta", "id,number", new QFilter[]{filterbindbill});
        // Callers must handle null here, because an unknown form id gives no number.
        if (formMeta == null) {
            return null;
        }
        return formMeta.getString("number");

    }

    /**
     * 根据taskBillId获取taskBill表，外部ERP与扩展ERP数据
     *
     * @param billTypeId 单据类型ID
     * @return 单据类型数据
     */
    public static DynamicObject getTaskBill(Object billTypeId) {
        // A null bill type id gives null without querying.
        if (billTypeId == null) {
            return null;
        }
        QFilter filterId = new QFilter("id", "=", billTypeId);
        // Loads only the external ERP and bound-bill references (old bindbill and bindbill_new) of
        // the "task_taskbill" record.
        String selectFields = "id, externalerp.id, externalerp.number, bindbill.id,bindbill_new.id,bindbill_new.number";
        return BusinessDataServiceHelper.loadSingle("task_taskbill", selectFields, new QFilter[]{filterId});
    }

    /**
     * 根据externalErpId获取扩展ERP
     *
     * @param erpId ERP id
     * @return ERP数据
     */
    public static DynamicObject getExtendErp(Object erpId) {
        // A null ERP id gives null without querying; otherwise id and number of the
        // "bas_extenderp" record, or null when none matches.
        if (erpId == null) {
            return null;
        }
        QFilter filterErpId = new QFilter("id", "=", erpId);
        return BusinessDataServiceHelper.loadSingle("bas_extenderp", "id, number", new QFilter[]{filterErpId});
    }

    /**
     * 生成质检样本库编码规则
     *
     * @param number 方案编码
     * @return 样本库编码
     */
    private static String getQualitySampleLibraryNumber(String number) {
        // Builds "<scheme number>-yyyy-MM-dd-HHmmss" from the current time, so the value is unique
        // per scheme only down to the second.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
        String cruDate = sdf.format(new Date());
        return String.format("%s-%s", number, cruDate);
    }

    /**
     * 计划完成时间规则
     * 1.质检方案内设置任务时长了，那么就根据工作日历的配置，推算出计划完成时间。
     * 计划完成时间=开始时间+耗用时长
     * 2.根据共享中心的工作日历，推算计划完成时间。
     * a. 获取共享中心的日历（开始时间起一年内）
     * b. 根据任务时长和每日工作时段，算出计划完成时间。
     * 计算失败时按开始时间+耗用时长返回。
     */
    public static Date getPlanFinishTime(DynamicObject checkScheme, Date startDate) {
        // With no scheme or no task duration, the plan finish time is the start time itself.
        if (checkScheme == null || checkScheme.get("taskduration") == null) {
            return startDate;
        }

        // taskduration is read as a whole number of hours.
        int plantTime = checkScheme.getInt("taskduration");
        // Default result: start plus the duration in wall-clock hours, for example 8 hours after
        // the start for taskduration 8. It is returned when the calendar calculation throws,
        // including when the scheme has no ssccenter.
        Date planFinishDate = new Date(startDate.getTime() + 3600 * 1000 * plantTime);
        try {
            // The shared service center decides which work calendar and daily work periods are
            // used.
            DynamicObject dySSCCenter = checkScheme.getDynamicObject("ssccenter");
            Long sscCenterId = dySSCCenter.getLong("id");

            // The calendar is loaded from the start date to one year later
            // (INITCALENDARYEARRANGE), which limits how far ahead the finish time can be found.
            Calendar initCalendar = Calendar.getInstance();
            initCalendar.setTime(startDate);
            initCalendar.add(Calendar.YEAR, INITCALENDARYEARRANGE);
            Date initEndDate = initCalendar.getTime();

            // getNextWorkTime takes minutes, so hours are multiplied by 60 (taskduration 8 becomes
            // 480 minutes counted only inside the center's daily work periods).
            CalWorkDateUtil workDateUtil = CalWorkDateUtil.getInstance(sscCenterId, startDate, initEndDate, "ssc");
            planFinishDate = workDateUtil
                    .getNextWorkTime(workDateUtil.getDailyWorkPeriods(new SimpleJob(sscCenterId.longValue())), startDate,
                            plantTime * 60);
        } catch (Exception e) {
            // The error is only logged; the caller still gets the wall-clock estimate computed
            // above.
            log.error("kd.ssc.task.common.QualityCheckSchemeUtil.getPlanFinishTime:获取计划完成时间失败", e);
        }

        return planFinishDate;

    }

    /**
     * 设置质检样本库的开始时间
     *
     * @param disTask 已分配任务
     */
    public static void setStartTime(DynamicObject disTask, Date date) {
        // Writes checkbegintime only for the first dispatch of a library: when the stored value is
        // already set, or the library is not found, nothing is written.
        QFilter qFilter = new QFilter("id", QCP.equals, disTask.getLong("qualitysamplelibrary.id"));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("task_qualitysamplelibrary", "checkscheme,checkbegintime,planFinishTime",
                new QFilter[]{qFilter});
        // A new object carrying only id and checkbegintime is passed to update, so the other
        // columns of the library are not loaded or rewritten.
        if (dynamicObject != null && dynamicObject.get("checkbegintime") == null) {
            DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject("task_qualitysamplelibrary");
            dyo.set("id", Long.valueOf(disTask.getLong("qualitysamplelibrary.id")));
            dyo.set("checkbegintime", date);
            SaveServiceHelper.update(new DynamicObject[] {dyo});
        } else {
            return;
        }
    }


    /**
     * 设置质检样本库的开始时间（批量调用走此方法）
     *
     * @param setStartTimeMap key:disTask 已分配任务
     *                        date:要更新的日期
     */
    public static void setStartTimeBatch(Map<DynamicObject,Date> setStartTimeMap) {
        // Same rule as setStartTime, but one library query per map entry and a single update of
        // all collected objects at the end.
        List<DynamicObject> dynamicObjectList=new ArrayList<>(16);
        for (Map.Entry<DynamicObject,Date> entry : setStartTimeMap.entrySet()) {
            DynamicObject disTask=entry.getKey();
            Date date=entry.getValue();
            QFilter qFilter = new QFilter("id", QCP.equals, disTask.getLong("qualitysamplelibrary.id"));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("task_qualitysamplelibrary", "checkscheme,checkbegintime,planFinishTime",
                    new QFilter[]{qFilter});
            // When two tasks of the same library both pass this check, two update objects are
            // collected for it, and the dates of both reach the update.
            if (dynamicObject != null && dynamicObject.get("checkbegintime") == null) {
                DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject("task_qualitysamplelibrary");
                dyo.set("id", Long.valueOf(disTask.getLong("qualitysamplelibrary.id")));
                dyo.set("checkbegintime", date);
                dynamicObjectList.add(dyo);
            } else {
                continue;
            }
        }
        // An empty list still reaches update as an empty array.
        SaveServiceHelper.update(dynamicObjectList.toArray(new DynamicObject[0]));
    }

    /**
     * 设置质检样本库的结束时间
     *
     * @param unDisTaskcol 未分配任务
     */
    public static void setPlanEndTime(DynamicObject[] unDisTaskcol) {
        // Processes a batch of just-dispatched tasks: for each library it keeps the latest
        // receivetime, and it writes a plan finish time only once no other task in that library is
        // left to dispatch.
        Set<Object> unDisTaskDynaObjIdSet = new HashSet<>();
        HashMap<Object, Date> receivetimeMap = new HashMap<>();
        for (DynamicObject unDisTaskDynaObj : unDisTaskcol) {
            // Tasks with no library (id 0 or less) are not quality-check tasks and are skipped.
            if (unDisTaskDynaObj.getLong("qualitysamplelibrary.id") <= 0L) {
                continue;
            } else {
                unDisTaskDynaObjIdSet.add(unDisTaskDynaObj.getPkValue());
                // The task's id goes into the batch set even when its receivetime is null; such a
                // task still counts as part of this batch but adds no time.
                Date receiveTime = unDisTaskDynaObj.getDate("receivetime");
                if (receiveTime == null) {
                    continue;
                }
                // Keeps the latest receivetime per library id. Example: times 09:00 and 10:30 for
                // library 5 leave 10:30.
                if (receivetimeMap.get(unDisTaskDynaObj.getLong("qualitysamplelibrary.id")) == null) {
                    receivetimeMap.put(unDisTaskDynaObj.getLong("qualitysamplelibrary.id"), unDisTaskDynaObj.getDate("receivetime"));
                } else {
                    Date curDate = receivetimeMap.get(unDisTaskDynaObj.getLong("qualitysamplelibrary.id"));
                    if (unDisTaskDynaObj.get("receivetime") != null && curDate.compareTo(unDisTaskDynaObj.getDate("receivetime")) < 0) {
                        receivetimeMap.put(unDisTaskDynaObj.getLong("qualitysamplelibrary.id"), unDisTaskDynaObj.getDate("receivetime"));
                    }
                }
            }
        }

        // 遍历队列，修改样本库的结束时间
        for (Map.Entry<Object, Date> entry : receivetimeMap.entrySet()) {
            // Each library in the map gets one query of all its tasks in "task_task" to look for
            // pending work.
            boolean planFinishTimeWriteFlag = true;
            QFilter idQFil = new QFilter("qualitysamplelibrary", QCP.equals, entry.getKey());
            DynamicObject[] libEntities = BusinessDataServiceHelper
                    .load("task_task", "id,pooltype", new QFilter[]{idQFil});
            for (DynamicObject dy : libEntities) {
                // 判断任务池状态
                Object qualitystate = dy.get("pooltype");
                if (null == qualitystate) {
                    continue;
                }
                // A task still to be dispatched that is not part of this batch blocks the write.
                // Example: library 5 has pending tasks 1, 2, 3 and the batch holds 1 and 2; task 3
                // blocks it.
                if (StringUtils.equals(qualitystate.toString(), TaskPoolTypeEnum.TO_BE_DIS.getValue()) && !unDisTaskDynaObjIdSet
                        .contains(dy.getPkValue())) {
                    // 样本库中还有本次之外的待分配任务
                    planFinishTimeWriteFlag = false;
                }
            }
            // The plan finish time is measured from the latest receive time in the batch, using
            // the library's own scheme (normal or smart).
            if (planFinishTimeWriteFlag) {
                // The key is a Long held as Object, so it is turned into text and parsed back to
                // pass it to getQualityCheckScheme(long).
                DynamicObject checkScheme = getQualityCheckScheme(Long.parseLong(entry.getKey() + ""));

                Date planFinishTime = QualityCheckSchemeUtil.getPlanFinishTime(checkScheme, entry.getValue());
                DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject("task_qualitysamplelibrary");
                dyo.set("id", entry.getKey());
                dyo.set("planFinishTime", planFinishTime);
                // 更新状态
                SaveServiceHelper.update(new DynamicObject[] {dyo});
            }
        }
    }

    /**
     * 根据样本库分类状态,生成质检任务历史查询状态
     *
     * @param sampleLibState 待分配(0)/已分配(1)/已完成(4)/关闭(5)
     * @return 质检任务历史状态
     */
    public static List<String> getQualityState(List<String> sampleLibState) {
        // Turns library state filters into task quality-state filters. Example: ["1", "4"] gives
        // ["1", "2", "3", "4"]; codes other than 0, 1, 4 and 5 add nothing, and a null or empty
        // list gives an empty list.
        List<String> ret = new ArrayList<>();
        if (sampleLibState == null || sampleLibState.size() == 0) {
            return ret;
        }
        // Library state "1" covers three task states (to process, processing, to review), so one
        // library state can match several task rows.
        for (String state : sampleLibState) {
            if ("0".equals(state)) {// 待分配
                ret.add("0");
            } else if ("1".equals(state)) {// 已分配
                ret.add("1");// 待处理
                ret.add("2");// 处理中
                ret.add("3");// 待审核
            } else if ("5".equals(state)) {
                ret.add("5");// 关闭
            } else if ("4".equals(state)) {// 已完成
                ret.add("4");
            }
        }
        return ret;
    }

    /**
     * 样本库状态转换质检任务列表状态
     *
     * @param qualitySampLibState 样本库状态
     * @return 质检任务列表状态
     */
    public static String stateTransfer(String qualitySampLibState) {
        // Maps a library state to a task-list pool type: empty gives to-be-dispatched, "1"
        // processing, "4" or "5" complete, and any other value falls back to to-be-dispatched.
        String poolType = TaskPoolTypeEnum.TO_BE_DIS.getValue();
        if (StringUtils.isEmpty(qualitySampLibState)) {
            return poolType;
        }
        switch (qualitySampLibState) {
            case "1":
                poolType = TaskPoolTypeEnum.PROCESSING.getValue();
                break;
            case "4":
            case "5":
                poolType = TaskPoolTypeEnum.COMPLETE.getValue();
                break;
            default:
                break;
        }
        return poolType;
    }

    /**
     * 获取某一样本库下任务表中的质检任务总数
     *
     * @param sampleLibId 样本库id
     * @return 未完成数
     */
    public static int getUnCompleteQualityCheckTask(long sampleLibId) {
        // Counts every "task_task" row of the library; qualitystate is selected but not used to
        // filter.
        ORM orm = ORM.create();
        QFilter filterLibId = new QFilter("qualitysamplelibrary", QCP.equals, sampleLibId);
        String selectFields = "id,qualitysamplelibrary,qualitystate";
        try (DataSet unCompleteDataSet = orm
                .queryDataSet("kd.ssc.task.common.QualityCheckSchemeUtil.getUnCompleteQualityCheckTask", "task_task",
                        selectFields, new QFilter[]{filterLibId})) {
            // try-with-resources closes the DataSet after counting.
            return unCompleteDataSet == null ? 0 : unCompleteDataSet.count("id", false);
        }
    }

    /**
     * 判断某一样本库下是否已无质检任务,存在任务则为false
     *
     * @param sampleLibId 样本库id
     * @return 不存在任务返回true
     */
    public static boolean isCompleteQualityCheckLibrary(long sampleLibId) {
        // True when no row in "task_task" references the library; rows in "task_taskhistory" are
        // not checked.
        QFilter filterLibId = new QFilter("qualitysamplelibrary", QCP.equals, sampleLibId);
        if (QueryServiceHelper.exists("task_task", new QFilter[]{filterLibId})) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 判断某一质检样本库下是否存在待分配任务
     *
     * @param sampleLibId 样本库id
     * @return true : 存在未分配任务
     * false: 不存在待分配任务
     */
    public static boolean isExistToDoQualityCheckTask(long sampleLibId) {
        // True when at least one task of the library in "task_task" still has the to-be-dispatched
        // pool type.
        QFilter filterLibId = new QFilter("qualitysamplelibrary", QCP.equals, sampleLibId);
        QFilter poolTypeFil = new QFilter("pooltype", QCP.equals, TaskPoolTypeEnum.TO_BE_DIS.getValue());
        if (QueryServiceHelper.exists("task_task", new QFilter[]{filterLibId, poolTypeFil})) {
            return true;
        }
        return false;
    }

    /**
     * 判断某一质检样本库下是否存在处理中任务
     *
     * @param sampleLibId 样本库id
     * @return boolean
     */
    public static boolean isExistProcessQualityCheckTask(long sampleLibId) {
        // True when the library has a processing task in "task_task" or any row at all in
        // "task_taskhistory".
        QFilter filterLibId = new QFilter("qualitysamplelibrary", QCP.equals, sampleLibId);
        QFilter poolTypeFil = new QFilter("pooltype", QCP.equals, TaskPoolTypeEnum.PROCESSING.getValue());
        if (QueryServiceHelper.exists("task_task", new QFilter[]{filterLibId, poolTypeFil})) {
            return true;
        }
        // Any history row counts, whatever its state.
        if (QueryServiceHelper.exists("task_taskhistory", new QFilter[]{filterLibId})) {
            return true;
        }
        return false;
    }

    /**
     * 改变质检样本库状态
     * 任务分配后，在此操作
     *
     * @param sampleLibraryId 样本库id
     */
    public static void changeQualitySampleLib4DisTask(Long sampleLibraryId) {
        // A null id does nothing; otherwise the single id is wrapped in a new set, so the caller's
        // value is not changed.
        if (sampleLibraryId != null) {
            Set<Long> sampleLibraryIdSet = new HashSet<>();
            sampleLibraryIdSet.add(sampleLibraryId);

            changeQualitySampleLib4DisTask(sampleLibraryIdSet);
        }
    }

    /**
     * 任务清单-自动/手动分配 改变质检样本库状态
     *
     * @param successSampleLibIds 样本库id集合
     */
    public static void changeQualitySampleLib4DisTask(Set<Long> successSampleLibIds) {
        // Saves the libraries returned by the helper only when it produced some. The helper
        // removes ids from the passed set, so a caller's set is changed by this call.
        DynamicObject[] sampleLibs = changeQualitySampleLib4DisTask_(successSampleLibIds, new HashSet<>(0));
        if (sampleLibs != null && sampleLibs.length > 0) {
            SaveServiceHelper.save(sampleLibs);
        }
    }

    /**
     * 不存在待分配任务的样本库，状态改为已分配(1)
     *
     * @param successSampleLibIds 样本库id集合
     * @param excludeTaskIds      不计入的任务id
     */
    public static DynamicObject[] changeQualitySampleLib4DisTask_(Set<Long> successSampleLibIds, Set<Long> excludeTaskIds) {
        // Marks as dispatched (state "1") only the given libraries that no longer hold
        // to-be-dispatched tasks. The objects are returned unsaved. Ids in excludeTaskIds are
        // tasks that must not count as pending, such as tasks being dispatched in the same run.
        if (CollectionUtils.isEmpty(successSampleLibIds)) {
            return new DynamicObject[0];
        }
        // The class object turned into text serves as the DataSet algorithm key.
        final String algoKey = QualityCheckSchemeUtil.class + ".changeQualitySampleLib()";

        // One query over all libraries at once finds every task still waiting for dispatch.
        QFilter libIdFil = new QFilter("qualitysamplelibrary", QCP.in, successSampleLibIds);
        QFilter poolTypeFil = new QFilter("pooltype", QCP.equals, TaskPoolTypeEnum.TO_BE_DIS.getValue());
        Set<Long> libIds = new HashSet<>(8);
        try (DataSet resultData = QueryServiceHelper.queryDataSet(algoKey, "task_task", "id,qualitysamplelibrary",
                new QFilter[]{libIdFil, poolTypeFil}, null)) {
            for (Row row : resultData) {
                // Example: libraries {7, 8} and pending task 100 in library 7. Library 7 is kept
                // back and only 8 is updated; if 100 is excluded, both are updated.
                if (!excludeTaskIds.contains(row.getLong(0))) {
                    libIds.add(row.getLong("qualitysamplelibrary"));
                }
            }
        }
        // Removes the libraries that still have pending tasks from the caller's own set, which is
        // changed in place.
        if (!libIds.isEmpty()) {
            successSampleLibIds.removeAll(libIds);
        }

        // Every remaining library shares one change map that sets only state "1".
        Map<Long, Map<String, Object>> changeInfo = new HashMap<>(8);
        Map<String, Object> changeData = new HashMap<>(1);
        changeData.put("state", "1");// 状态为已分配
        successSampleLibIds.forEach(p -> changeInfo.put(p, changeData));
        return batchChangeQualitySampleLib(changeInfo);

    }

    /**
     * 更新质检样本库数据
     * @param sampleLibId 样本ID
     * @param changeData 变更数据
     * @return boolean
     */
    public static boolean changeQualitySampleLib(long sampleLibId, Map<String, Object> changeData) {

        // A zero id or null change map gives false without touching the database.
        if (sampleLibId == 0 || changeData == null) {
            return false;
        }

        Map<Long, Map<String, Object>> changeInfo = new HashMap<>(1);
        changeInfo.put(sampleLibId, changeData);
        // Applies the changes to the loaded library and saves it. True needs a non-empty save
        // result; no matching library, or an empty save result, logs a message and gives false.
        DynamicObject[] sampleLibs = batchChangeQualitySampleLib(changeInfo);
        if (sampleLibs != null && sampleLibs.length > 0) {
            Object[] ret = SaveServiceHelper.save(sampleLibs);
            if (ret != null && ret.length > 0) {
                return true;
            }
        }
        log.info("批量更新质检样本库状态失败");
        return false;
    }

    /**
     * 批量更新质检样本库状态
     * @param changeInfo 更新数据
     * @return 返回更新后的质检样本库数据
     */
    private static DynamicObject[] batchChangeQualitySampleLib(Map<Long, Map<String, Object>> changeInfo) {
        // Applies per-library change maps to freshly loaded libraries and returns them unsaved.
        // Known keys are checkbegintime, checkcompletetime, state, addnum, delnum and expirestate;
        // null values leave the field unchanged.
        if (changeInfo == null || CollectionUtils.isEmpty(changeInfo)) {
            return new DynamicObject[0];
        }
        Set<Long> sampleLibIds = changeInfo.keySet();
        QFilter fiterSampleLibId = new QFilter("id", QCP.in, sampleLibIds);
        String selectFields =
                "id,number,planfinishtime,checkbegintime,checkcompletetime,state,totalnum,completednum,expirestate";
        // Ids with no library record simply do not appear in the result.
        DynamicObject[] sampleLibs = BusinessDataServiceHelper
                .load("task_qualitysamplelibrary", selectFields, new QFilter[]{fiterSampleLibId});
        for (DynamicObject sampleLib : sampleLibs) {
            Long sampleLibId = sampleLib.getLong("id");
            // Libraries with a null or empty change map are logged and left unchanged, but they
            // are still returned and saved by callers.
            Map<String, Object> changeData = changeInfo.get(sampleLibId);
            if (changeData == null || CollectionUtils.isEmpty(changeData)) {
                log.warn(String.format(".batchChangeQualitySampleLib().changeData = %s, sampleLibId = %s", changeData,
                        sampleLibId));
                continue;
            }
            // checkbegintime is written only while the stored value is empty, so the first begin
            // time is kept on later calls.
            Object checkbegintime = changeData.get("checkbegintime");
            Object checkcompletetime = changeData.get("checkcompletetime");
            Object state = changeData.get("state");
            Object addnum = changeData.get("addnum");// 已处理增加数量
            Object delnum = changeData.get("delnum");
            //如果需要更新开始时间,需要取原值校验是否为空
            if (null != checkbegintime) {
                Object begintime = sampleLib.get("checkbegintime");
                if (begintime == null) {
                    sampleLib.set("checkbegintime", checkbegintime);
                }
            }
            if (null != checkcompletetime) {
                sampleLib.set("checkcompletetime", checkcompletetime);
            }
            if (null != state) {
                sampleLib.set("state", state);
            }
            // addnum is added to completednum (5 completed plus addnum 2 gives 7); the value must
            // be an Integer or the cast fails.
            if (null != addnum) {
                sampleLib.set("completednum", sampleLib.getInt("completednum") + (Integer)addnum);
            }
            // delnum is taken off totalnum (10 total minus delnum 3 gives 7); it must also be an
            // Integer.
            if (null != delnum) {
                sampleLib.set("totalnum", sampleLib.getInt("totalnum") - (Integer)delnum);
            }
            if (null != changeData.get("expirestate")) {
                sampleLib.set("expirestate", changeData.get("expirestate"));// 预警状态
            }
        }
        return sampleLibs;
    }

    /**
     * 质检任务删除后调用
     *
     * @param libId  质检样本库id
     * @param delNum 删除的质检任务数
     * @return 更新成功返回true
     */
    public static boolean changeQualitySampleLib(Long libId, int delNum) {
        // After quality tasks are deleted: reduce totalnum by delNum, recompute the state from the
        // remaining tasks, and recompute the expiry state, all in one save. delNum is boxed to
        // Integer as batchChangeQualitySampleLib needs.
        Map<String, Object> changeData = new HashMap<>(2);
        changeData.put("delnum", delNum);
        // 获取质检任务删除后的状态值
        String newLibState = getLibState(libId);
        // An empty state from getLibState (no remaining task of any kind) leaves the stored state
        // as it is.
        if (StringUtils.isNotEmpty(newLibState)) {
            changeData.put("state", newLibState);
        }
        // 质检任务删除后超期状态值
        changeData.put("expirestate", getLibExpireState(libId));
        // Unboxing libId throws on null.
        return changeQualitySampleLib(libId.longValue(), changeData);
    }

    /**
     * 质检任务删除后，获取样本库质检状态值
     *
     * @param libId 质检样本库id
     * @return 质检样本库状态值
     */
    public static String getLibState(Long libId) {
        // Chooses the library state from what remains, checked in this order: any pending task
        // gives "0", a processing-type task "1", a completed history row "4", and a closed history
        // row (qualitystate "5") "5". Otherwise the result is empty.
        QFilter filterLibId = new QFilter("qualitysamplelibrary",
                QCP.equals, libId);
        // Processing covers the PROCESSING pool type and also pool types "2", "3" and "6".
        QFilter filterProcess = new QFilter("pooltype", QCP.in,
                Arrays.asList(TaskPoolTypeEnum.PROCESSING.getValue(), "2", "3", "6"));
        String newLibState = "";
        QFilter filterComplete =
                new QFilter("pooltype", QCP.equals, TaskPoolTypeEnum.COMPLETE.getValue());
        QFilter filterClose = new QFilter("qualitystate", QCP.equals, "5");
        QFilter filterUndistributed = new QFilter("pooltype", QCP.equals,
                TaskPoolTypeEnum.TO_BE_DIS.getValue());
        // The order matters: one pending task makes the library "0" even when other tasks are
        // processing or finished.
        if (QueryServiceHelper.exists("task_task", new QFilter[] {filterLibId, filterUndistributed})) {
            newLibState = "0";
        } else if (QueryServiceHelper.exists("task_task", new QFilter[] {filterLibId, filterProcess})) {
            newLibState = "1";
        } else if (QueryServiceHelper.exists("task_taskhistory", new QFilter[] {filterLibId, filterComplete})) {
            newLibState = "4";
        } else if (QueryServiceHelper.exists("task_taskhistory", new QFilter[] {filterLibId, filterClose})) {
            newLibState = "5";
        }
        return newLibState;
    }

    /**
     * 获取样本库超期状态值
     * @param libId 任务样本库id
     * @return 样本库状态值
     */
    public static String getLibExpireState(Long libId) {
        // The library is expired ("2") when any processing or completed task in the live or
        // history table is expired ("2"); otherwise "1". Pending tasks are not considered.
        QFilter filterPoolType =
                new QFilter("pooltype", QCP.in, Arrays.asList(TaskPoolTypeEnum.PROCESSING.getValue(),
                        TaskPoolTypeEnum.COMPLETE.getValue()));
        QFilter filterLibId = new QFilter("qualitysamplelibrary",
            QCP.equals, libId);
        QFilter filterExpireState =
                new QFilter("expirestate", QCP.equals, "2");
        String expireStateEnum;
        // The history table is queried only when the live table has no match.
        if (QueryServiceHelper.exists("task_task", new QFilter[] {filterLibId, filterPoolType, filterExpireState})
                || QueryServiceHelper.exists("task_taskhistory", new QFilter[] {filterLibId, filterPoolType, filterExpireState})) {
            expireStateEnum = "2";
        } else {
            expireStateEnum = "1";
        }
        return expireStateEnum;
    }


    /**
     * 任务超期，则改变其所属样本库的超期状态
     *
     * @param remainingTimeInfo 剩余任务时长信息
     * @return 正常业务返回true，异常情况返回false
     */
    public static boolean changeQualitySampleLib(Map<Long, RemainingTimeInfo> remainingTimeInfo) {
        // Keys are task ids. Only tasks whose remaining-time info says expired ("2") are looked
        // up, and their libraries are set to expired; false when there is nothing to mark or the
        // save returns nothing.
        if (remainingTimeInfo == null || remainingTimeInfo.size() == 0) {
            return false;
        }

        // Example: {11 -> "1", 12 -> "2"} keeps only task 12.
        Set<Long> taskIds = new HashSet<>(8);
        remainingTimeInfo.forEach((key, value) -> {
            String expireState = value.getExpireState();
            if ("2".equals(expireState)) {// 已超期
                taskIds.add(key);
            }
        });
        if (taskIds.size() == 0) {
            return false;
        }

        // Query the libraries of the expired tasks; several tasks in one library give one library
        // id, because a set is used.
        QFilter idFil = new QFilter("id", QCP.in, taskIds);
        DynamicObjectCollection tasks = QueryServiceHelper.query("task_task", "qualitysamplelibrary", new QFilter[] {idFil});
        Set<Long> sampleLibIds = new HashSet<>(8);
        tasks.forEach(p -> sampleLibIds.add(p.getLong("qualitysamplelibrary")));

        QFilter sampleLibIdFil = new QFilter("id", QCP.in, sampleLibIds);
        // Only id and expirestate are loaded, so the save writes just the expiry flag.
        DynamicObject[] sampleLibs =
                BusinessDataServiceHelper.load("task_qualitysamplelibrary", "id,expirestate", new QFilter[] {sampleLibIdFil});
        for (DynamicObject sampleLib : sampleLibs) {
            sampleLib.set("expirestate", "2");
        }

        // True means the save returned rows, and the ids are logged.
        Object[] ret = SaveServiceHelper.save(sampleLibs);
        if (ret != null && ret.length > 0) {
            log.info(String.format("成功更新样本库ID为%s的超期状态", sampleLibIds));
            return true;
        } else {
            return false;
        }
    }

    /**
     * 改变质检任务历史表数据
     *
     * @param sampleLibId 样本库id
     * @return 正常返回true，异常返回false
     */
    public static boolean changeQualityCheckHistoryTaskState(long sampleLibId, Map<String, Object> changeData) {

        // Sets qualitystate on every history task of the library to changeData's "state", which
        // may be null. A zero id or null map gives false, and true needs a non-empty save result.
        if (sampleLibId == 0 || changeData == null) {
            return false;
        }

        // Only "state" is read from changeData; the whole map appears only in the log line.
        Object state = changeData.get("state");

        QFilter fiterSampleLibId = new QFilter("qualitysamplelibrary", QCP.equals, sampleLibId);
        String selectFields =
                "id,qualitysamplelibrary,qualitystate";

        DynamicObject[] historyTasks = BusinessDataServiceHelper
                .load("task_taskhistory", selectFields, new QFilter[]{fiterSampleLibId});

        for (DynamicObject item : historyTasks) {
            item.set("qualitystate", state);
        }
        // One save covers all of the library's history rows.
        Object[] ret = SaveServiceHelper.save(historyTasks);
        if (ret != null && ret.length > 0) {
            log.info(String.format("成功更质检任务样本库ID为%s状态,变更信息为：%s", sampleLibId, changeData));
            return true;
        } else {
            return false;
        }
    }

    /**
     * 根据样本库判断是否存在未分配的任务,true :存在未分配的,false: 不存在待分配的
     *
     * @param libraryIds 样本库id列表
     * @return true: 存在未分配任务
     * false: 不存在未分配任务
     */
    public static boolean isExistUndispatcheredTask(List<Object> libraryIds) {

        // One exists query covers all given libraries: true when any of them has a
        // to-be-dispatched task in "task_task".
        QFilter filderId = new QFilter("qualitysamplelibrary", QCP.in, libraryIds);
        QFilter filterPoolType =
                new QFilter("pooltype", QCP.equals, TaskPoolTypeEnum.TO_BE_DIS.getValue());
        ORM orm = ORM.create();
        if (orm.exists("task_task", new QFilter[]{filderId, filterPoolType})) {
            return true;
        }

        return false;
    }

    /**
     * 根据质检样本库判断是否存在未分配: true: 存在 false: 不存在
     *
     * @param libId 质检样本库id
     * @return true: 存在
     * false: 不存在
     */
    public static boolean isExistUndispatcheredTask(Object libId) {
        // Wraps a single id so it goes through the same query as the list version.
        return isExistUndispatcheredTask(Collections.singletonList(libId));
    }

    /**
     * 手工分配调用此方法获取分配类型
     *
     * @param selectedRowIds 行ID
     * @return 0 : 未分配
     * 1: 部分分配
     * 2: 全部分配
     */
    public static int getDispatcherResult(Object[] selectedRowIds) {
        // Classifies manual dispatch of the selected tasks by how many now have a handler.
        // Example: 3 selected with 2 assigned gives 1 (partial), 3 assigned gives 2 (all), and 0
        // assigned or an empty selection gives 0.
        if (selectedRowIds == null || selectedRowIds.length == 0) {
            return 0;// 未分配
        }
        QFilter filterId = new QFilter("id", QCP.in, selectedRowIds);
        // A task counts as assigned when personid is greater than 0.
        QFilter filterPerson = new QFilter("personid", QCP.greater_than, 0);

        ORM orm = ORM.create();
        int count = orm
                .queryDataSet("kd.ssc.task.common.QualityCheckSchemeUtil.getDispatcherResult", "task_task",
                        "id", new QFilter[]{filterId, filterPerson}).count("id", false);
        // The count is compared with the number of selected ids, so duplicate ids or ids with no
        // task keep the result below 2.
        if (count > 0 && count == selectedRowIds.length) {
            return 2;// 全部分配
        } else if (count > 0 && count < selectedRowIds.length) {
            return 1;// 部分分配
        } else {
            return 0;
        }
    }

    /**
     * 获取质检方案的样本库已抽取过的源任务ID
     *
     * @param checkSchemeId 质检方案Id，为空时，获取所有的样本库
     * @return Set<Long> 源任务ID的集合
     */
    public static Set<Long> getExtractedTaskByOtherSchemes(Long checkSchemeId) {
        // Collects the source task ids already sampled into libraries, from both "task_task" and
        // "task_taskhistory", so later sampling can leave them out.
        Set<Long> extractedTaskIds = new HashSet<>();

        DynamicObject[] sampleLibraries = null;
        QFilter[] filters = null;
        // Without a scheme id the filters stay null, so every library is loaded and tasks sampled
        // by any scheme are collected.
        if (checkSchemeId != null) {// 只取该方案的样本库
            filters = new QFilter("checkscheme", QCP.equals, checkSchemeId).toArray();
        }
        // Only ids are needed here; they drive one task query and one history query.
        sampleLibraries = BusinessDataServiceHelper.load("task_qualitysamplelibrary", "id", filters);

        if (sampleLibraries != null && sampleLibraries.length > 0) {
            List<Long> libIds = new ArrayList<>(10);
            for (DynamicObject object : sampleLibraries) {
                libIds.add(object.getLong("id"));
            }

            // One filter serves both tables because both reference the library through
            // qualitysamplelibrary.
            QFilter filterLibId = new QFilter("qualitysamplelibrary", QCP.in, libIds);

            // 查询任务池中质检任务对应的源任务ID
            DynamicObject[] tasks =
                    BusinessDataServiceHelper.load("task_task", "id,sourcetaskid",
                            new QFilter[]{filterLibId});
            if (tasks != null && tasks.length > 0) {
                for (DynamicObject task : tasks) {
                    extractedTaskIds.add(task.getLong("sourcetaskid"));
                }
            }
            // 查询任务历史池中质检任务对应的源任务ID
            DynamicObject[] historyTasks =
                    BusinessDataServiceHelper.load("task_taskhistory", "id,sourcetaskid",
                            new QFilter[]{filterLibId});
            if (historyTasks != null && historyTasks.length > 0) {
                for (DynamicObject task : historyTasks) {
                    extractedTaskIds.add(task.getLong("sourcetaskid"));
                }
            }
        }
        return extractedTaskIds;
    }

    /**
     * 判断所选任务清单中是否存在质检类型任务
     *
     * @param selectedRowIds 行ID
     * @param entityName     任务表名
     * @return true: 存在质检类型任务
     * false： 不存在质检类型任务
     */
    public static boolean isQualityCheckTask(Object[] selectedRowIds, String entityName) {
        // A task counts as a quality-check task when it references a sample library (id greater
        // than 0); entityName lets the same test run on the live or history task table.
        QFilter filterId = new QFilter("id", QCP.in, selectedRowIds);
        QFilter filterLibId = new QFilter("qualitysamplelibrary", QCP.greater_than, 0);
        ORM orm = ORM.create();
        if (orm.exists(entityName, new QFilter[]{filterId, filterLibId})) {
            return true;
        }
        return false;
    }

    /**
     * 根据质检方案Id 请求对应的样本库
     *
     * @param selectedRowIds 选中质检方案
     * @return 质检方案关联的样本库
     */
    public static DynamicObject[] getSampleLibrarysBySchemeId(Object[] selectedRowIds) {
        // Returns null, not an empty array, for a null or empty selection; otherwise the libraries
        // of all selected schemes with id, number, scheme and state.
        if (selectedRowIds == null || selectedRowIds.length == 0) {
            return null;
        }
        QFilter filterId = new QFilter("checkscheme", QCP.in, selectedRowIds);

        String selectFields = "id,number,checkscheme,state";
        DynamicObject[] sampleLibraryArray = BusinessDataServiceHelper
                .load("task_qualitysamplelibrary", selectFields, new QFilter[]{filterId});

        return sampleLibraryArray;
    }

    /**
     * 删除样本库下的未分配任务
     *
     * @param libIds 样本库ID
     * @return true : 删除了未分配任务
     * false: 没有删除任务
     */
    public static boolean deleteUnassignedTask(Object[] libIds) {
        // Deletes the to-be-dispatched tasks of the given libraries. True only when at least one
        // row was deleted, so a null or empty input, or nothing pending, gives false.
        if (libIds == null || libIds.length == 0) {
            return false;
        }

        QFilter filterLibId = new QFilter("qualitysamplelibrary", QCP.in, libIds);
        QFilter filterUnassignedState =
                new QFilter("pooltype", QCP.equals, TaskPoolTypeEnum.TO_BE_DIS.getValue());
        // Dispatched and processing tasks are kept; only the pending pool type matches the filter.
        int ret = DeleteServiceHelper
                .delete("task_task", new QFilter[]{filterLibId, filterUnassignedState});
        if (ret > 0) {
            return true;
        }
        return false;
    }


    /**
     * 抽检未通过的检查点
     * @param quaCheckTaskID 质检任务ID
     * @param sampleLibraryId 任务样本库ID
     * @return List<DynamicObject>
     */
    public static List<DynamicObject> getUnqualifiedCheckPoint(Long quaCheckTaskID, Long sampleLibraryId) {
        // Returns the check points of the library's scheme that the task has not passed. A point
        // with no type "0" message record counts as failed, and a missing library or scheme gives
        // an empty list.
        List<DynamicObject> failPoints = new ArrayList<>(8);
        QFilter filterLibId = new QFilter("id", "=", sampleLibraryId);
        DynamicObject sampleLibrary =
                QueryServiceHelper.queryOne("task_qualitysamplelibrary", "checkscheme,issmart,smartcheckscheme",
                        new QFilter[] {filterLibId});
        if (sampleLibrary == null) {
            return failPoints;
        }

        // issmart decides whether points come from the smart scheme or the normal scheme.
        boolean isSmart = sampleLibrary.getBoolean("issmart");
        Long schemeId = sampleLibrary.getLong("checkscheme");
        Long smartSchemeId = sampleLibrary.getLong("smartcheckscheme");

        // 获取质检方案或智能质检方案的检查点
        Map<Long, DynamicObject> checkPoints = getQuaCheckPointByScheme(isSmart, schemeId, smartSchemeId);
        if (checkPoints.isEmpty()) {
            return failPoints;
        }

        // 质检方案检查点的最近的消息记录
        Map<Long, DynamicObject> messageMap =
                getCheckPointRecordColOrderByTime(checkPoints.keySet(), quaCheckTaskID, Collections.singletonList("0"));
        // Each point is judged only by its latest type "0" record, as picked by
        // getCheckPointRecordColOrderByTime.
        for (Map.Entry<Long, DynamicObject> entry : checkPoints.entrySet()) {
            // 获取计划检查点
            Long pointId = entry.getKey();
            // isCheckSuccessPoints returns false for a null record, so points never messaged end
            // up in the failed list.
            if (!isCheckSuccessPoints(messageMap.get(pointId))) {
                failPoints.add(entry.getValue());
            }
        }
        return failPoints;
    }

    /**
     * 获取质检方案或智能质检方案的检查点
     *
     * @param isSmart 是否智能质检方案
     * @param schemeId 质检方案ID
     * @param smartSchemeId 智能方案ID
     * @return Map<Long, DynamicObject> 方案检查点
     */
    private static Map<Long, DynamicObject> getQuaCheckPointByScheme(boolean isSmart, Long schemeId, Long smartSchemeId) {
        // Reads the "cpentry" check points of a smart or a normal scheme, keyed by point id. A
        // missing scheme gives an empty map.
        Map<Long, DynamicObject> checkPoints = new HashMap<>(8);
        DynamicObjectCollection entries = null;
        // The smart scheme is loaded by smartSchemeId and the normal one by schemeId; the other id
        // is ignored.
        if (isSmart) {
            QFilter filterSchemeId = new QFilter("id", QCP.equals, smartSchemeId);
            DynamicObject smartScheme = BusinessDataServiceHelper.loadSingle("task_smartcheckscheme",
                    "cpentry.cpname,cpentry.cpdescription", new QFilter[] {filterSchemeId});
            if (smartScheme == null) {
                return checkPoints;
            }
            entries = smartScheme.getDynamicObjectCollection("cpentry");
        } else {
            QFilter filterSchemeId = new QFilter("id", QCP.equals, schemeId);
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle("task_qualitycheckscheme",
                    "cpentry.cpname,cpentry.cpdescription", new QFilter[] {filterSchemeId});
            if (scheme == null) {
                return checkPoints;
            }
            entries = scheme.getDynamicObjectCollection("cpentry");
        }
        // Later rows with the same point id replace earlier ones, so each point appears once.
        for (DynamicObject item : entries) {
            // The property at index 1 of each entry row is taken as the check point object; rows
            // where it is null are skipped.
            DynamicObject cp = item.getDynamicObject(1);
            if (cp == null) {
                continue;
            }
            checkPoints.put(cp.getLong("id"), cp);
        }
        return checkPoints;
    }

    /**
     * 质检任务的检查点,按时间顺序排序最晚消息
     *
     * @param pointIds 检查点ID
     * @param taskid 质检任务ID
     * @param messageTypes 消息类型
     * @return Map<Long, DynamicObject> 返回map，key为检查点ID，Value为最晚的检查点消息记录
     */
    public static Map<Long, DynamicObject> getCheckPointRecordColOrderByTime(Set<Long> pointIds, long taskid,
        List<String> messageTypes) {
        // Same as the four-argument version with no extra filter.
        return getCheckPointRecordColOrderByTime(pointIds, taskid, messageTypes, null);
    }

    /**
     * 质检任务的检查点,按时间顺序排序最晚消息
     *
     * @param pointIds 检查点ID
     * @param taskid 质检任务ID
     * @param messageTypes 消息类型
     * @param otherFilter 其他QFilter
     * @return Map<Long, DynamicObject> 返回map，key为检查点ID，Value为最晚的检查点消息记录
     */
    public static Map<Long, DynamicObject> getCheckPointRecordColOrderByTime(Set<Long> pointIds, long taskid,
        List<String> messageTypes, QFilter otherFilter) {
        // Loads the task's message records for the given points and message types, newest entry
        // date first, and keeps the first record seen for each point, which is the latest.
        QFilter filterPoint = new QFilter("point", QCP.in, pointIds);
        QFilter filterCheck = new QFilter("qualitycheck", QCP.equals, taskid);
        QFilter filterMessageType = new QFilter("entryentity.messagetype", QCP.in, messageTypes);
        // otherFilter is and-ed onto the point filter, so it narrows the same query.
        if (otherFilter != null) {
            filterPoint.and(otherFilter);
        }
        // The sort on "entryentity.datetime desc" is what makes "first seen" mean "latest" in the
        // loop below.
        DynamicObject[] checkRecords = BusinessDataServiceHelper.load("task_qualitymessagerecord",
                FIELD_QUALITYMESSAGERECORD, new QFilter[] {filterPoint, filterCheck, filterMessageType},
                "entryentity.datetime desc");
        if (checkRecords == null || checkRecords.length == 0) {
            return new HashMap<>();
        }
        Map<Long, DynamicObject> retMap = new HashMap<>();
        // Example: records for point 3 dated 10:00 and 09:00 arrive in that order, so the 10:00
        // record is kept and the other is skipped.
        for (DynamicObject item : checkRecords) {
            if (retMap.containsKey(item.getLong("point"))) {
                continue;
            } else {
                retMap.put(item.getLong("point"), item);
            }
        }
        return retMap;
    }


    /**
     * 是否检查通过
     *
     * @param checkPoint 检查点消息记录
     * @return 检查通过返回true
     */
    public static boolean isCheckSuccessPoints(DynamicObject checkPoint) {
        // A null record counts as not passed.
        if (checkPoint == null) {
            return false;
        }
        // Decision order: reviewmethod "4" with rebackcount "0" passes even when the check failed.
        // Otherwise a failed check fails; a passed check with no reviewmethod passes; a passed
        // check with reviewmethod "2" and rebackcount "1" passes; every other case, such as a
        // passed check with reviewmethod "1", fails.
        boolean ischeckok = checkPoint.getBoolean("ischeckok");
        String reviewmethod = checkPoint.getString("reviewmethod");
        String rebackcount = checkPoint.getString("rebackcount");

        // 处理方式为4且未回退，那么这个检查点是检查成功的
        if ("4".equals(reviewmethod) && "0".equalsIgnoreCase(rebackcount)) {
            return true;
        }
        // 检查不合格，那么这个检查点是检查失败的。
        if (!ischeckok) {
            return false;
        }
        // 检查合格
        // 如果是不需要整改、不需要审核
        if (StringUtils.isEmpty(reviewmethod)) {
            return true;
        }
        // 如果是需要审核并且只回退过一次
        if ("2".equals(reviewmethod) && "1".equalsIgnoreCase(rebackcount)) {
            return true;
        }

        return false;
    }

    /**
     * 当前可以通过的检查点<br>
     * 整改通过的点： rebackcount="1" 并且 (reviewmethod="1" 或者 (reviewmethod="2" 并且已提交整改))<br>
     *
     * @param checkPoint 质检检查点
     * @return 可通过 true
     */
    public static boolean isRectifyPassPoints(DynamicObject checkPoint) {
        // Passes only once rebackcount is "1". Reviewmethod "1" passes directly; reviewmethod "2"
        // also needs a rectification request submitted for the same task and point; every other
        // combination gives false.
        if (checkPoint == null) {
            return false;
        }
        String reviewmethod = checkPoint.getString("reviewmethod");
        String rebackcount = checkPoint.getString("rebackcount");

        if ("1".equals(rebackcount)) { // 至少被整改完成一次
            if ("1".equals(reviewmethod)) {// 只需整改
                return true;
            } else if ("2".equals(reviewmethod)) {// 需要审核、整改
                // point and qualitycheck are read from the record to look up its rectification
                // request.
                Long point = checkPoint.getLong("point");
                Long taskId = checkPoint.getLong("qualitycheck");
                return hasRectifyCompleted(taskId, point);
            }
        }
        return false;
    }

    /**
     * 判断质检任务的检查点是否被提起整改
     *
     * @param taskId 质检任务ID
     * @param pointId 任务检查点Id
     * @return true: 提交过整改 false: 未提交过整改
     */
    public static boolean hasRectifyCompleted(Long taskId, Long pointId) {
        // True when a message record for the task and point has handlemethod "1" and rebackcount
        // 1; the record's date and message type are not checked.
        QFilter filterCheck = new QFilter("qualitycheck", QCP.equals, taskId);
        QFilter filterPoint = new QFilter("point", QCP.equals, pointId);
        QFilter filterRectify = new QFilter("handlemethod", QCP.equals, "1");// 申请整改
        QFilter filterSubmit = new QFilter("rebackcount", QCP.equals, 1);// 提交一次
        return QueryServiceHelper.exists("task_qualitymessagerecord",
            new QFilter[] {filterPoint, filterCheck, filterRectify, filterSubmit});

    }

    /**
     * 根据样本库ID获取质检方案DynamicObject
     *
     * @param libId 样本库id
     * @return 质检方案DynamicObject
     */
    public static DynamicObject getQualityCheckScheme(long libId) {
        // 应根据issmart判断质检方案是普通质检方案还是智能质检方案
        DynamicObject library = BusinessDataServiceHelper.loadSingle(libId, "task_qualitysamplelibrary");
        // The library is loaded in full by primary key; a false issmart picks the normal scheme
        // through checkscheme, and a true issmart the smart scheme through smartcheckscheme.
        DynamicObject scheme;
        // getBoolean yields a boolean, so the text turned into from it is never blank, and only
        // the boolean value decides which branch runs.
        if (StringUtils.isBlank(library.getBoolean("issmart") + "") || !library
                .getBoolean("issmart")) {
            scheme = BusinessDataServiceHelper
                    .loadSingle(library.getLong("checkscheme.id"), "task_qualitycheckscheme");
        } else {
            scheme = BusinessDataServiceHelper
                    .loadSingle(library.getLong("smartcheckscheme.id"),
                            "task_smartcheckscheme");
        }
        return scheme;
    }

    /**
     * 根据样本库返回质检方案
     * @param libIds 质检样本ID集合
     * @return 质检方案Map
     */
    public static Map<Long, DynamicObject> getLibMapSchemeObject(Collection<Long> libIds) {
        // Maps each library id to its full normal or smart scheme with two batch loads, one per
        // scheme entity, instead of one load per library.
        DynamicObject[] libraryList = BusinessDataServiceHelper.load("task_qualitysamplelibrary",
            "id,issmart,checkscheme,smartcheckscheme", new QFilter[] {new QFilter("id", QCP.in, libIds)});

        // Each of these maps keeps one library per scheme id; when libraries share a scheme, the
        // library seen last stays.
        Map<Long, Long> smartMapLibIds = new HashMap<>(libIds.size() / 2);
        Map<Long, Long> noSmartMapIds = new HashMap<>(libIds.size() / 2);
        for (DynamicObject library : libraryList) {
            if (StringUtils.isBlank(library.getBoolean("issmart") + "") || !library
                .getBoolean("issmart")) {
                noSmartMapIds.put(library.getLong("checkscheme.id"), library.getLong("id"));
            } else {
                smartMapLibIds.put(library.getLong("smartcheckscheme.id"),
                    library.getLong("id"));
            }
        }
        // The result map receives scheme-id-derived entries from querySchemaIds first, keyed by
        // the library id chosen for each scheme.
        Map<Long, DynamicObject> libMapScheme = new HashMap<>(libIds.size());
        querySchemaIds(smartMapLibIds, libMapScheme, "task_smartcheckscheme");
        querySchemaIds(noSmartMapIds, libMapScheme, "task_qualitycheckscheme");
        // This second pass copies each loaded scheme to every library that points at it, so
        // libraries that share a scheme with another library also get an entry.
        for (DynamicObject library : libraryList) {
            boolean smart = library.getBoolean("issmart");
            Long mappedLibId = smart ? smartMapLibIds.get(library.getLong("smartcheckscheme.id"))
                : noSmartMapIds.get(library.getLong("checkscheme.id"));
            DynamicObject scheme = libMapScheme.get(mappedLibId);
            if (scheme != null) {
                libMapScheme.put(library.getLong("id"), scheme);
            }
        }
        return libMapScheme;
    }

    /**
     * Loads all schemes of one entity by id in one call and puts each under the library id mapped
     * to it.
     */
    private static void querySchemaIds(Map<Long, Long> schemeMapLibIds, Map<Long, DynamicObject> libMapScheme, String entityName){
        if (schemeMapLibIds.isEmpty()) {
            return;
        }

        // Loads by primary key array using the entity's metadata, so full scheme objects are
        // returned.
        DynamicObject[] schemes = BusinessDataServiceHelper.load(schemeMapLibIds.keySet().toArray(),
            EntityMetadataCache.getDataEntityType(entityName));
        for (DynamicObject scheme : schemes) {
            long schemeId = scheme.getLong("id");
            Long libId = schemeMapLibIds.get(schemeId);
            libMapScheme.put(libId, scheme);
        }
    }
    /**
     * 根据质检任务样本库id返回质检方案
     *
     * @param libid 样本库id
     * @return 质检方案
     */
    public static DynamicObject getQualityCheckSchemeByLibId(Long libid) {
        // 首先获取样本库
        QFilter idFilter = new QFilter("id", QCP.equals, libid);
        // Looks only at the normal checkscheme reference, so a smart library's scheme is not found
        // here; a missing library gives null.
        DynamicObject dyLibrary = BusinessDataServiceHelper
                .loadSingle("task_qualitysamplelibrary", "checkscheme", new QFilter[] {idFilter});
        if (dyLibrary == null) {
            return null;
        }
        // The id comes from the checkscheme reference loaded with the library.
        Object schemeId = dyLibrary.get("checkscheme.id");

        // 根据样本库获取质检方案
        QFilter schemeIdFilter = new QFilter("id", QCP.equals, schemeId);
        // Returns only the fields isautoprocess and disrule of the scheme, or null when no scheme
        // matches.
        return BusinessDataServiceHelper.loadSingle("task_qualitycheckscheme", "isautoprocess,disrule",
            new QFilter[] {schemeIdFilter});
    }

    /**
     * Loads the id, number, name, description and defcorrect fields of the given check points in
     * one query, keyed by id; no match gives an empty map.
     */
    public static Map<Long, DynamicObject> getCheckPointMap(Set<Long> pointIds) {
        Map<Long, DynamicObject> retMap = new HashMap<>();
        QFilter filter = new QFilter("id", QCP.in, pointIds);
        DynamicObjectCollection ckPointCols = QueryServiceHelper.query("task_checkingpoint",
            "id,number,name,description,defcorrect", new QFilter[] {filter});
        if (ckPointCols == null || ckPointCols.size() == 0) {
            return retMap;
        }
        for (DynamicObject item : ckPointCols) {
            retMap.put(item.getLong("id"), item);
        }
        return retMap;
    }

    /**
     * Returns the scheme's shared service center id, or 0 when the scheme does not exist.
     */
    public static Long getSSCIDByQualityScheme(Object qualitySchemeId) {
        QFilter idFilter = new QFilter("id", QCP.equals, qualitySchemeId);
        DynamicObject dyScheme = QueryServiceHelper.queryOne("task_qualitycheckscheme", "ssccenter", idFilter.toArray());
        if (dyScheme != null) {
            return dyScheme.getLong("ssccenter");
        }
        return 0L;
    }

    /**
     * 判断某一检查点是否被质检方案所使用
     *
     * @param sscId  共享中心ID
     * @param number 检查点编码
     * @return 若被质检方案所使用, 则返回true, 否则返回false
     */
    public static boolean isUsedByCheckScheme(Long sscId, String number) {
        // An empty number gives false without querying.
        if (StringUtils.isEmpty(number)) {
            return false;
        }
        // The point counts as used only within one shared service center, matched on the scheme
        // entry's cpnumber.
        QFilter sscFilter = new QFilter("ssccenter", QCP.equals, sscId);
        QFilter numberFilter = new QFilter("cpentry.cpnumber", QCP.equals, number);
        if (QueryServiceHelper.exists("task_qualitycheckscheme", new QFilter[]{sscFilter, numberFilter})) {
            return true;
        }
        return false;
    }

    /**
     * 如果按照最新原则，那么将每个单据最新的质检任务放入查询集合返回
     * 如果不是按照最新原则，那么返回原集合
     *
     * @param tasks     历史质检任务
     * @param subsequentCheckRule 是否按照最新
     */
    public static List<DynamicObject> getLatestTask(List<DynamicObject> tasks, boolean subsequentCheckRule) {
        // Without the latest rule, or with null or empty input, the same list object is returned
        // unchanged.
        if (!subsequentCheckRule || tasks == null || tasks.isEmpty()) {
            return tasks;
        }

        // Keeps one task per bill: the latest completetime wins.
        HashMap<Long, DynamicObject> billMap = new HashMap<>(tasks.size());
        for (DynamicObject task : tasks) {
            long billId = task.getLong("billid");

            DynamicObject object = billMap.get(billId);
            if (object != null) {
                Date t1 = object.getDate("completetime");
                Date t2 = task.getDate("completetime");
                // On equal times the larger id wins. Example: tasks 11 and 12 on bill 9 both
                // completed at 10:00; 12 is kept whatever the input order.
                if (t2.after(t1)) {
                    billMap.put(billId, task);
                } else if (t2.equals(t1)) {
                    // 两个完成时间相等
                    // 取id最大的(后创建的)
                    task = (object.getLong("id") > task.getLong("id")) ? object : task;
                    billMap.put(billId, task);
                }
            } else {
                billMap.put(billId, task);
            }
        }

        // The result follows HashMap order, not the input order.
        return new ArrayList<>(billMap.values());
    }

    /**
     * 质检结果修正, 对提交过整改且需审核整改的检查点, 将质检结果和检查结果统一修正为不通过
     *
     * @param libIdList 样本IDList
     * @return 返回修正数目
     */
    public static Integer qualityResultUpgrade(List<Long> libIdList) {
        // For each task and check point where a rectification was requested once and the review of
        // that point needs rectification review, resets the history task's qualityresult and the
        // review message's ischeckok to "0". Returns the number of tasks reset.
        if (CollectionUtils.isEmpty(libIdList)) {
            log.info("qualityResultUpgrade end , libIdList is empty");
            return 0;
        }

        // The library filter applies only to the history-task side of the join below; the message
        // queries are not limited to these libraries.
        QFilter libIdFilter = new QFilter("qualitysamplelibrary", QCP.in, libIdList);
        Set<Long> qualityResultSet = new HashSet<>();
        Set<Long> isCheckOkSet = new HashSet<>();
        QFilter rectifyFilter = new QFilter("handlemethod", QCP.equals, "1");// 申请整改
        QFilter submitFilter = new QFilter("rebackcount", QCP.equals, 1);// 提交一次

        Set<Long> rectifySubmitSet = new HashSet<>();
        Map<String, Boolean> isRectifyMap = new HashMap<>();

        // First pass: each message with handlemethod "1" and rebackcount 1 records its task id and
        // a "taskId-pointId" key, for example "501-7".
        try (DataSet rectifyMsgDs = QueryServiceHelper.queryDataSet("qualityResultUpgrade_rectifyMsgDs", "task_qualitymessagerecord",
                "id,point,qualitycheck", new QFilter[] {rectifyFilter, submitFilter}, null)) {

            for (Row row : rectifyMsgDs) {
                Long taskId = row.getLong("qualitycheck");
                rectifySubmitSet.add(taskId);

                Long pointId = row.getLong("point");
                String key = taskId.toString() + '-' + pointId.toString();
                isRectifyMap.put(key, Boolean.TRUE);
            }
        }


        // Without any rectification request there is nothing to reset, so the method returns 0
        // before the join.
        if (isRectifyMap == null || isRectifyMap.size() == 0) {
            log.info("qualityResultUpgrade end , isRectifyMap is empty");
            return 0;
        }

        // Second pass: review messages with reviewmethod "2" and rebackcount 1 on tasks from the
        // first pass.
        QFilter reviewFilter = new QFilter("reviewmethod", QCP.equals, "2");// 需要审核整改
        QFilter rectifySubmitFilter = new QFilter("qualitycheck", QCP.in, rectifySubmitSet);// 提交整改
        try (DataSet reviewMsgDs = QueryServiceHelper.queryDataSet("qualityResultUpgrade_reviewMsgDs", "task_qualitymessagerecord",
                "id,point,qualitycheck,ischeckok", new QFilter[] {reviewFilter, submitFilter, rectifySubmitFilter}, null)) {

            try (DataSet historyTaskDs = QueryServiceHelper.queryDataSet("qualityResultUpgrade_historyTaskDs", "task_taskhistory",
                    "id,qualityresult", new QFilter[] {libIdFilter}, null)) {

                // The inner join on qualitycheck = history id keeps only review messages whose
                // task is a history task of the given libraries, and adds that task's
                // qualityresult to each row.
                try (DataSet updateDs = reviewMsgDs.join(historyTaskDs).on("qualitycheck", "id")
                        .select(new String[] {"id", "point", "qualitycheck", "ischeckok"}, new String[] {"qualityresult"})
                        .finish()) {
                    for (Row row : updateDs) {
                        Long taskId = row.getLong("qualitycheck");
                        Long pointId = row.getLong("point");
                        String key = taskId.toString() + '-' + pointId.toString();

                        // The review must be on the same point where rectification was requested;
                        // a key such as "501-8" with no matching request is skipped.
                        if (!isRectifyMap.containsKey(key)) {
                            continue;
                        }

                        // Only tasks and messages that are currently positive are collected, so
                        // the count covers rows that actually change.
                        Boolean qualityResult = row.getBoolean("qualityresult");
                        if (qualityResult) {
                            qualityResultSet.add(row.getLong("qualitycheck"));
                        }

                        Boolean isCheckOk = row.getBoolean("ischeckok");
                        if (isCheckOk) {
                            isCheckOkSet.add(row.getLong("id"));
                        }
                    }
                }
            }
        }

        // History tasks get qualityresult "0" through update, which writes only the loaded fields.
        if (!CollectionUtils.isEmpty(qualityResultSet)) {
            QFilter taskIdFilter = new QFilter("id", QCP.in, qualityResultSet);
            DynamicObject[] updateTaskDos =
                    BusinessDataServiceHelper.load("task_taskhistory", "id, qualityresult", new QFilter[] {taskIdFilter});
            if (updateTaskDos != null) {
                for (DynamicObject taskDo : updateTaskDos) {
                    taskDo.set("qualityresult", "0");
                }
                SaveServiceHelper.update(updateTaskDos);

                log.info("qualityResultUpgrade updateTaskDos, size = {}", updateTaskDos.length);
            }
        }

        // The matching review messages get ischeckok "0" through a separate update.
        if (!CollectionUtils.isEmpty(isCheckOkSet)) {
            QFilter reviewMsgIdFilter = new QFilter("id", QCP.in, isCheckOkSet);
            DynamicObject[] updateReviewMsgDos = BusinessDataServiceHelper.load("task_qualitymessagerecord", "id, ischeckok",
                    new QFilter[] {reviewMsgIdFilter});
            if (updateReviewMsgDos != null) {
                for (DynamicObject reviewMsgDo : updateReviewMsgDos) {
                    reviewMsgDo.set("ischeckok", "0");
                }
                SaveServiceHelper.update(updateReviewMsgDos);

                log.info("qualityResultUpgrade updateReviewMsgDos, size = {}", updateReviewMsgDos.length);
            }
        }

        log.info("qualityResultUpgrade end , libIdList = {}, isCheckOkSet = {}, qualityResultSet = {}", libIdList.size(),
                isCheckOkSet.size(), qualityResultSet.size());
        // The returned count covers only reset history tasks, not reset messages.
        return qualityResultSet.size();
    }

    /**
     * 设置样本库开始时间
     *
     * @param disTask 已分配任务
     */
    public static void setStartTimeBatch(DynamicObject disTask) {
        // The begin time written is the task's receivetime, not a date passed by the caller.
        Date receiveTime = disTask.getDate("receivetime");
        QFilter qFilter = new QFilter("id", QCP.equals, disTask.getLong("qualitysamplelibrary.id"));
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("task_qualitysamplelibrary", "checkscheme,checkbegintime,planFinishTime",
            new QFilter[] {qFilter});
        // As in setStartTime, the first begin time is kept; here the library is loaded and updated
        // as one object.
        if (dynamicObject != null && dynamicObject.get("checkbegintime") == null) {
            dynamicObject.set("checkbegintime", receiveTime);
            // 更新操作
            SaveServiceHelper.update(dynamicObject);
        } else {
            return;
        }
    }

    /**
     * 设置质检样本库的结束时间
     *
     * @param disTask 分配的任务
     */
    public static void setPlanEndTime(DynamicObject disTask) {
        // Writes the plan finish time only when this dispatch leaves the library with no
        // to-be-dispatched task. The time is counted from this task's receivetime through
        // getPlanFinishTime.
        long sampleLibraryId = disTask.getLong("qualitysamplelibrary.id");
        // 查询是否存在质检任务未分配, 如果存在待分配，不修改样本库的结束时间
        QFilter idFilter = new QFilter("qualitysamplelibrary", QCP.equals, sampleLibraryId);
        QFilter poolTypeFilter = new QFilter("pooltype", QCP.equals, TaskPoolTypeEnum.TO_BE_DIS.getValue());
        // The task being dispatched must already have left the to-be-dispatched pool type when
        // this runs, or it counts as pending itself and nothing is written.
        boolean notLastDis = QueryServiceHelper.exists("task_task", new QFilter[]{idFilter, poolTypeFilter});
        if (!notLastDis) {
            DynamicObject checkScheme = getQualityCheckScheme(sampleLibraryId);
            Date receiveTime = disTask.getDate("receivetime");
            Date planFinishTime = QualityCheckSchemeUtil.getPlanFinishTime(checkScheme, receiveTime);
            DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject("task_qualitysamplelibrary");
            dyo.set("id", Long.valueOf(sampleLibraryId));
            dyo.set("planFinishTime", planFinishTime);
            // 更新状态
            SaveServiceHelper.update(new DynamicObject[] {dyo});
        }
    }

    /**
     * Splits a comma-separated task state string into a list and drops empty parts; for example
     * "3,,5" gives ["3", "5"]. A blank string gives only the audit-passed state.
     */
    public static List<String> getQualityCheckStatus(String taskState) {
        // 未传任务状态时默认取审核通过
        List<String> taskStateList = new ArrayList<>(8);
        // The stream step collects into a new list, so the result is not backed by the split
        // array.
        if (StringUtils.isNotBlank(taskState)) {
            taskStateList = Arrays.asList(taskState.split(","));
            taskStateList = taskStateList.stream().filter(item -> StringUtils.isNotEmpty(item)).collect(Collectors.toList());
        } else {
            taskStateList.add(TaskStateEnum.AUDIT_PASSED.getValue());
        }
        return taskStateList;
    }
}

/*
 * Drives the handling screen of a quality-check task, where the inspector marks each check point
 * as passed or failed, writes a note per point, names a rectifier and then saves, submits, submits
 * and opens the next task, suspends or resumes. itemClick validates the check rows and then
 * dispatches by toolbar key to a private handler. Each handler writes through the parent's
 * saveMessage and saveTask inside a TX.required transaction, and saves attachments and updates the
 * sample library after it. The page cache holds the shared state: taskid, personid, sampraryLibId,
 * the pool types, the "nopassnum" count of failing rows and an "allpass" marker that keeps the
 * all-pass checkbox from undoing a change to a single row. Choosing a rectifier and suspending are
 * two-step flows: a modal form is opened first, and its result is finished in closedCallBack by
 * action id.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.government.observe.ObserveReporter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.enums.quality.QualityOperationEnum;
import kd.ssc.task.business.task.TaskQcOperationRecordHelper;
import kd.ssc.task.common.workcalendar.CalRemainingTime;
import kd.ssc.task.formplugin.quality.QualityApprovalPendingHelper;
import kd.ssc.task.userworkload.TaskUserWorkLoadHelper;

/**
 * 处理类型的质检任务操作界面
 */
public class QualityCheckTaskHandlingPlugin extends QualityCheckTaskParentPlugin implements ClickListener, ItemClickListener, BeforeF7SelectListener {

    /**
     * Receives the exceptions caught before a transaction is rolled back; the user sees only a
     * generic failure notice, so this log is where the cause is kept.
     */
    private static final Log log = LogFactory.getLog(QualityCheckTaskHandlingPlugin.class);

    @Override
    public void registerListener(EventObject event) {
        // The parent's listeners are registered first. This class then adds its own listeners for
        // the two result images and for the rectifier field.
        super.registerListener(event);
        this.addClickListeners("successimg", "errorimg");
        BasedataEdit reformperson = (BasedataEdit) getControl("reformperson");
        // Hooks the rectifier lookup so that beforeF7Select can cancel the standard picker and
        // open the workload form instead.
        reformperson.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The pool types arrive as custom show parameters and are copied into the page cache,
        // because the next-task actions read them from the cache and not from the show parameter.
        this.getPageCache().put("pooltype", (String) formShowParameter.getCustomParam("pooltype"));
        this.getPageCache().put("pooltype-mytask", (String) formShowParameter.getCustomParam("pooltype-mytask"));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // The handler id is kept as a string and parsed with Long.parseLong by the save and submit
        // handlers.
        String personid = this.getPageCache().get("personid");
        Object objReformperson = this.getModel().getValue("reformperson");
        String reformperson = null;
        if (objReformperson != null) {
            DynamicObject dyReformperson = (DynamicObject) objReformperson;
            // The rectifier id is taken as a string, and the value "0" is treated as unset in the
            // check below.
            reformperson = dyReformperson.getString("id");
        }

        DynamicObjectCollection checks = this.getModel().getEntryEntity("entryentitycheck");
        // When there are no check rows, every key returns here without a message. This includes
        // suspend, cancel suspend and next task, which do not use the rows.
        if (checks == null || checks.size() == 0) {
            return;
        }

        // The loop below runs only for "checksubmit" and "subandnext". For every other key isAllPass stays
        // true and failPointIds stays empty, so the rectifier check below can only stop a submit.
        boolean isAllPass = true;
        // 不通过的质检点，用于记录质检操作日志。
        List<Long> failPointIds = new ArrayList<>();
        
        //提交之前，先检查所有质检点是否填写了说明信息。
        if ("checksubmit".equalsIgnoreCase(key) || "subandnext".equalsIgnoreCase(key)) {
            // Rows are checked in order. The first row with a blank note stops the whole action
            // with a tip naming that point, so with rows A (noted) and B (blank) nothing is saved,
            // even if A failed.
            for (DynamicObject item : checks) {
                boolean isSuccess = item.getBoolean("checksuccess");
                String name = item.getString("point.name");
                if (StringUtils.isBlank(item.getString("checkinfo"))) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("请给名称为“%s”的质检点填写质检说明。", "QualityCheckTaskHandlingPlugin_0",
                            "ssc-task-formplugin", new Object[0]), name));
                    return;
                }
                // Each failing row is collected. For example, three rows with one failure give
                // isAllPass false and one id in failPointIds.
                if (!isSuccess) {
                    // 不通过的
                    failPointIds.add(item.getLong("point.id"));
                    isAllPass = false;
                }
            }
        }

        //部分不通过，需要填写整改人。
        if (!isAllPass && (StringUtils.isEmpty(reformperson) || "0".equals(reformperson))) {
            this.getView().showTipNotification(ResManager.loadKDString("整改人不能为空。", "QualityCheckTaskHandlingPlugin_1",
                    "ssc-task-formplugin", new Object[0]));
            return;
        }

        // The "save" and "checksubmit" keys are matched with equals, while the other keys are
        // matched ignoring case.
        if ("save".equals(key)) {
            this.save(checks, personid, reformperson);
        } else if ("checksubmit".equals(key)) {
            this.checkSubmit(isAllPass, checks, personid, reformperson, failPointIds);
        } else if ("bar_pending".equalsIgnoreCase(key)) {
            this.pending();
        } else if ("bar_cancelpause".equalsIgnoreCase(key)) {
            this.cancelPause(personid, reformperson);
        } else if ("bar_nexttask".equalsIgnoreCase(key)) {
            // 强制获取下一条任务
            long curId = Long.parseLong(this.getPageCache().get("taskid"));
            DynamicObject task = BusinessDataServiceHelper.loadSingle(curId, "task_task");
            String poolType = this.getPageCache().get("pooltype");
            String poolTask = this.getPageCache().get("pooltype-mytask");
            TaskApprevalHelper.getNextTask(task, this.getView(), poolType, poolTask, null);
        } else if ("subandnext".equalsIgnoreCase(key)) {
            this.subAndNext(isAllPass, checks, personid, reformperson);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        IDataModel model = this.getModel();
        // Gives the current row, which is the row whose checksuccess just changed when this event
        // comes from a single checkbox.
        int index = model.getEntryCurrentRowIndex("entryentitycheck");
        int num = this.getModel().getEntryEntity("entryentitycheck").size();
        if ("checksuccess".equalsIgnoreCase(propName)) {
            // The marker is cleared before the row is processed, so it is present only when the
            // branch below sets it for the coming allpass change.
            this.getPageCache().remove("allpass");
            // The writes inside setCheckbox run between beginInit and endInit, so they do not
            // raise this handler again for the same row.
            model.beginInit();
            this.setCheckbox(model, index, "checksuccess");
            model.endInit();
            this.getView().updateView("entryentitycheck");
            // Holds the failing-row count that setCheckbox just updated.
            Integer noPassNum = Integer.parseInt(this.getPageCache().get("nopassnum"));
            // 如果有一个选择“不通过”，则点击“全部通过”则没有效果。
            if (noPassNum == 0) {
                // Setting allpass re-enters this handler in the allpass branch. All rows already
                // pass there, so the loop changes nothing.
                model.setValue("allpass", Boolean.TRUE);
            } else {
                // If allpass was on and a row now fails, the marker is set before allpass is
                // turned off. Example: three passed rows, row 2 is unchecked, nopassnum becomes 1,
                // the marker is put, and the re-entered allpass branch returns early, so rows 1
                // and 3 stay passed.
                boolean pass = (boolean) model.getValue("allpass");
                if (pass) {
                    this.getPageCache().put("allpass", "");
                }
                model.setValue("allpass", Boolean.FALSE);
            }
        } else if ("reformperson".equalsIgnoreCase(propName)) {
            // Caches the chosen rectifier id. Clearing the field leaves the previous id in the
            // cache.
            DynamicObject dyReformperson = model.getValue("reformperson") == null ? null : (DynamicObject) model.getValue("reformperson");
            if (dyReformperson != null) {
                this.getPageCache().put("reformperson", dyReformperson.getString("id"));
            }
        } else if ("allpass".equalsIgnoreCase(propName)) {
            // 当质检点个数大于1个以上时 allpass为false 需要判断缓存中形态 true or false
            if (num > 1 && !((Boolean) model.getValue("allpass")) && this.getPageCache().get("allpass") != null) {
                return;
            }

            model.beginInit();
            // Each row whose result differs from allpass is flipped through setCheckbox. That
            // method reads the header allpass value and moves nopassnum by one for each flip.
            // Example: four rows with two failing and allpass ticked flips two rows, and nopassnum
            // goes from 2 to 0.
            for (int i = 0; i < num; i++) {
                if (!model.getValue("checksuccess", i).equals(model.getValue("allpass")))
                    this.setCheckbox(model, i, "allpass");
            }
            model.endInit();
            this.getView().updateView("entryentitycheck");
            // With no failing rows left, allpass is set on again, which re-enters this branch with
            // nothing to flip. Otherwise the marker is dropped so the next single-row change
            // starts clean.
            if (Integer.parseInt(this.getPageCache().get("nopassnum")) == 0) {
                model.setValue("allpass", Boolean.TRUE);
            } else {
                this.getPageCache().remove("allpass");
            }

        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // The standard lookup is always cancelled. A click opens the custom selection form, and a
        // typed number is handled below.
        event.setCancel(true);
        event.getSourceMethod();
        if (event.getSourceMethod().equals("click")) {
            BasedataEdit edit = (BasedataEdit) event.getSource();
            String key = edit.getKey();
            if ("reformperson".equalsIgnoreCase(key)) {
                this.selectReformPerson();
            }
        } else if ("setItemByNumber".equals(event.getSourceMethod())) {
            // Caches the resolved rectifier id.
            DynamicObject dyReformperson = this.getModel().getValue("reformperson") == null ? null : (DynamicObject) this.getModel().getValue("reformperson");
            if (dyReformperson != null) {
                this.getPageCache().put("reformperson", dyReformperson.getString("id"));
                // The field is cleared and then set back to the same id, so the second write is a
                // change from empty and reaches propertyChanged.
                this.getModel().setValue("reformperson", "");
                this.getModel().setValue("reformperson", dyReformperson.get("id"));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // The result comes from the form opened by selectReformPerson. When that form returns
        // nothing, the current rectifier's primary key is written back so the field keeps its
        // value.
        if ("reformperson".equalsIgnoreCase(actionId)) {
            IDataModel model = this.getModel();
            Object userID = event.getReturnData();
            if (userID == null) {
                Object objReformperson = model.getValue("reformperson");
                if (objReformperson != null) {
                    DynamicObject dyReformperson = (DynamicObject) objReformperson;
                    userID = dyReformperson.getPkValue();
                }
            }
            model.setValue("reformperson", userID);
        } else if ("action_quality_pause".equalsIgnoreCase(actionId)) {
            Object returnData =  event.getReturnData();
            // The suspend dialog may close without data, and in that case nothing is changed.
            if (returnData == null) {
                return;
            }
            // The returned map is expected to carry "totalSuccessCount" and "errorMsg", which
            // qualityPauseAction reads.
            this.qualityPauseAction((Map<String, Object>) returnData);
        }

    }

    /**
     * 选择整改人
     */
    private void selectReformPerson() {
        // The rectifier range comes from the source task recorded in task history, not from the
        // current task: the current task gives sourcetaskid, and that history row gives the type,
        // bill type, org and service centre.
        String taskId = this.getPageCache().get("taskid");
        long taskIdInt = Long.parseLong(taskId);
        List<Long> taskidList = Collections.singletonList(taskIdInt);
        List<String> tTypeBTypeList = new ArrayList<>();
        List<String> orgIDList = new ArrayList<>();
        List<String> sscList = new ArrayList<>();
        QFilter taskIdFilter = new QFilter("id", "in", taskidList);

        ORM orm = ORM.create();
        // Used only for the history lookup. The task query lists its own fields.
        String selectFields = "id,tasktypeid,billtype,state,orgid,sscid";
        //任务信息集合
        DataSet taskDS = orm.queryDataSet(this.getClass().getName() + ".query task",
                "task_task", "id,tasktypeid,billtype,state,orgid,sscid, autoprocess, sourcetaskid,autoprocessforcheck",
                new QFilter[]{taskIdFilter});
        // The finally block closes the DataSet even when a history lookup throws.
        try {
            for (Row taskRow : taskDS) {
                // 按照源任务的信息，获取整改人范围。
                Long sourcetaskid = taskRow.getLong("sourcetaskid");
                QFilter filterHistoryTaskId = new QFilter("id", "=", sourcetaskid);
                DynamicObject taskHistory = orm.queryOne("task_taskhistory", selectFields, new QFilter[]{filterHistoryTaskId});
                // Pairs the type and the bill type with a comma. For example, tasktypeid 11 and
                // billtype 22 give "11,22".
                String tTypeBType = taskHistory.getString("tasktypeid") + "," + taskHistory.getString("billtype");
                tTypeBTypeList.add(tTypeBType);
                orgIDList.add(taskHistory.getString("orgid"));
                sscList.add(taskHistory.getString("sscid"));
            }
        } finally {
            if (taskDS != null) {
                taskDS.close();
            }
        }

        FormShowParameter parameEdit = new FormShowParameter();
        // These parameters pass the single task id and the collected lists to the workload form.
        // The isRectification and isexceptrebots flags are passed as true.
        parameEdit.setCustomParam("operation", null);
        parameEdit.setCustomParam("taskdis", taskidList);
        parameEdit.setCustomParam("taskdisParameters", tTypeBTypeList);
        parameEdit.setCustomParam("orgIDList", orgIDList);
        parameEdit.setCustomParam("sscs", sscList);
        parameEdit.setCustomParam("isexceptrebots", true);
        parameEdit.setCustomParam("isRectification", true);
        parameEdit.setCustomParam("identity", "sysadmin");
        String formId = TaskUserWorkLoadHelper.getFormId();
        // The workload form id is chosen by TaskUserWorkLoadHelper, and ismergerows is set to
        // false only for the "task_userworkload_new" form.
        if ("task_userworkload_new".equals(formId)) {
            parameEdit.setCustomParam("ismergerows", Boolean.FALSE);
        }
        parameEdit.setFormId(formId);
        parameEdit.getOpenStyle().setShowType(ShowType.Modal);
        // The "reformperson" action id sends the chosen user back to closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, "reformperson");
        parameEdit.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameEdit);
    }

    /**
     * 选择、不选择勾选框时，运行的方法
     *
     * @param model 动态模型
     * @param index 行
     * @param key   勾选框key
     */
    private void setCheckbox(IDataModel model, int index, String key) {
        // true，表示合格。
        // false，表示不合格。
        boolean isPass = (boolean) model.getValue(key);
        // A passed row gets a default note, so it meets the non-blank note rule in itemClick
        // without typing. A failed row has its note cleared, so a reason must be entered before
        // submitting.
        if (isPass) {
            // 打钩
            model.setValue("checksuccess", Boolean.TRUE, index);
            model.setValue("checkinfo", ResManager.loadKDString("质检合格", "QualityCheckTaskHandlingPlugin_10",
                    "ssc-task-formplugin", new Object[0]), index);
        } else {
            model.setValue("checksuccess", Boolean.FALSE, index);
            model.setValue("checkinfo", null, index);
        }

        // The count moves by one on the assumption that the row really flipped, and both callers
        // call this only after a change. Example: a cached "2" with a row set to pass gives 1.
        int noPassNum = Integer.parseInt(this.getPageCache().get("nopassnum"));
        noPassNum = isPass ? noPassNum - 1 : noPassNum + 1;
        // Only one of the two labels is visible at a time: the failure label while any row fails,
        // otherwise the all-pass label.
        if (noPassNum > 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"allpasslabel"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"nopasslabel"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"nopasslabel"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"allpasslabel"});
        }

        this.getPageCache().put("nopassnum", noPassNum + "");
    }

    /**
     * 保存质检结果，任务仍处于质检中
     *
     * @param checks     质检条目
     * @param personid   任务当前处理人
     * @param reformperson 整改人
     */
    private void save(DynamicObjectCollection checks, String personid, String reformperson) {
        // Start time for the duration sent to ObserveReporter at the end.
        long start = System.currentTimeMillis();
        boolean isSaveSuccess = false;
        String taskId = this.getPageCache().get("taskid");
        long taskIdInt = Long.parseLong(taskId);

        // The check results and the task update commit together. If either one throws, both are
        // rolled back, and close ends the transaction in every case.
        TXHandle txHandle = TX.required(this.getClass().getName() + "save");
        try {
            // A plain save keeps the task in CHECKING and in the processing pool, with the current
            // person as handler and the rectifier stored as chosen.
            super.saveMessage(checks, false, taskIdInt, "0", TaskStateEnum.CHECKING.getValue());
            super.saveTask(taskIdInt, Long.parseLong(personid), TaskPoolTypeEnum.PROCESSING.getValue(),
                    TaskStateEnum.CHECKING.getValue(), personid, reformperson);
            isSaveSuccess = true;

        } catch (Throwable t) {
            txHandle.markRollback();
            log.error("质检任务保存出错", t);
            isSaveSuccess = false;
        } finally {
            txHandle.close();
        }

        // 保存附件
        if (isSaveSuccess) {
            this.fireSaveAttachments("qcattachment", taskIdInt, 0L);
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "QualityCheckTaskHandlingPlugin_2",
                    "ssc-task-formplugin", new Object[0]));
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("保存失败。", "QualityCheckTaskHandlingPlugin_3",
                    "ssc-task-formplugin", new Object[0]));
        }
        // Reports the task id, the outcome, the number of check rows (0 when the collection is
        // null) and the elapsed milliseconds.
        Map<String, String> labels = new HashMap<>(2);
        labels.put("taskId", taskId);
        labels.put("success", String.valueOf(isSaveSuccess));
        int dataCount = checks == null ? 0 : checks.size();
        ObserveReporter.record("som", null, "ssc_saveQualityTaskApprove", new Date(), labels, dataCount, (System.currentTimeMillis() - start));
    }

    private void cancelPause(String personid, String reformperson) {
        long taskIdInt = Long.parseLong(this.getPageCache().get("taskid"));
        // Cancel is allowed only while the task is suspended. Otherwise a short tip is shown.
        if (!this.isPendingState(taskIdInt)) {
            this.getView().showTipNotification(ResManager.loadKDString("只能对已暂挂的质检任务执行取消暂挂操作。", "QualityCheckTaskHandlingPlugin_8", "ssc-task-formplugin", new Object[0]), 1000);
            return;
        }
        List<Long> taskIds = new ArrayList<>(8);
        taskIds.add(taskIdInt);
        // The helper's result is passed on unchanged. Its "totalSuccessCount" and "errorMsg"
        // entries decide the outcome in qualityCancelPauseAction.
        Map<String, Object> returnData = QualityApprovalPendingHelper.qualityCancelPending(taskIds);
        this.qualityCancelPauseAction(taskIdInt, personid, reformperson, returnData);
    }

    /**
     * 提交并执行下一条
     *
     * @param isAllPass    是否质检全通过
     * @param checks       质检条目
     * @param personid     任务当前处理人
     * @param reformperson 整改人
     */
    private void subAndNext(boolean isAllPass, DynamicObjectCollection checks, String personid, String reformperson) {
        long taskId = Long.parseLong(this.getPageCache().get("taskid"));
        // All cached values are parsed before any write, so a missing value throws here and
        // nothing is saved.
        long sampraryLibIdInt = Long.parseLong(this.getPageCache().get("sampraryLibId"));
        String poolType = this.getPageCache().get("pooltype");
        String poolTask = this.getPageCache().get("pooltype-mytask");

        boolean isSubmitSuccess = false;
        Object newTaskId = null;
        // When all points pass, the task moves to the complete pool in QUA_CHECK_COMPLETED with no
        // rectifier, and a history task is created. The sample library gets one more check, plus
        // state "4" and a completion time when isCompleteQualityCheckLibrary reports it complete.
        // Unlike checkSubmit, this path writes no operation record and does not recompute
        // remaining time.
        if (isAllPass) {
            TXHandle txHandle = TX.required(this.getClass().getName() + "checksubmit");
            try {
                super.saveMessage(checks, true, taskId, "0", TaskStateEnum.CHECKING.getValue());
                super.saveTask(taskId, Long.parseLong(personid), TaskPoolTypeEnum.COMPLETE.getValue(), TaskStateEnum.QUA_CHECK_COMPLETED.getValue(), personid, null);
                newTaskId = this.saveQualityHistoryTask(taskId);

                Map<String, Object> changeData = new HashMap<>(3);
                changeData.put("addnum", 1);
                
                if (isCompleteQualityCheckLibrary(sampraryLibIdInt)) {
                    changeData.put("checkcompletetime", new Date());
                    changeData.put("state", "4");
                }

                this.changeQualitySampleLib(sampraryLibIdInt, changeData);
                this.getView().returnDataToParent("hasreviewd");
                isSubmitSuccess = true;
            } catch (Throwable t) {
                txHandle.markRollback();
                log.error("质检任务提交出错", t);
                isSubmitSuccess = false;
            } finally {
                txHandle.close();
            }
        } else {
            // When some points fail, the task goes to the rectifier as handler in RECTIFYING. The
            // library is set to state "1" only when it has no quality-check tasks left to do.
            TXHandle txHandle = TX.required(this.getClass().getName() + "checksubmit");
            try {
                super.saveMessage(checks, true, taskId, "0", TaskStateEnum.CHECKING.getValue());
                super.saveTask(taskId, Long.parseLong(reformperson), TaskPoolTypeEnum.PROCESSING.getValue(), TaskStateEnum.RECTIFYING.getValue(), personid, reformperson);
                
                if (!this.isExistToDoQualityCheckTask(sampraryLibIdInt)) {
                    Map<String, Object> changeData = new HashMap<>();
                    changeData.put("state", "1");
                    this.changeQualitySampleLib(sampraryLibIdInt, changeData);
                }
                this.getView().returnDataToParent("haschecked");
                isSubmitSuccess = true;
            } catch (Throwable t) {
                txHandle.markRollback();
                log.error("质检任务提交出错", t);
                isSubmitSuccess = false;
            } finally {
                txHandle.close();
            }
        }

        if (isSubmitSuccess) {
            // The task is reloaded after the commit so the next-task lookup sees its new state.
            DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "task_task");
            Map<String, Object> changeData = new HashMap<>();
            this.changeQualitySampleLib(sampraryLibIdInt, changeData);
            // A created history task becomes the owner of the attachments in place of the original
            // task id.
            if (newTaskId != null) {
                taskId = (long) newTaskId;
            }
            // 保存附件
            this.fireSaveAttachments("qcattachment", taskId, 0L);

            // Instead of closing the form, the next task from the cached pools is opened.
            TaskApprevalHelper.getNextTask(task, this.getView(), poolType, poolTask, null);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("提交失败，请稍后尝试。", "QualityCheckTaskHandlingPlugin_4", "ssc-task-formplugin", new Object[0]));
        }
    }

    /**
     * 提交质检任务，数据更新到数据库
     *
     * @param isAllPass    是否质检全通过
     * @param checks       质检条目
     * @param personid     任务当前处理人
     * @param reformperson 整改人
     * @param failPointIds 质检不通过的质检点ID
     */
    private void checkSubmit(boolean isAllPass, DynamicObjectCollection checks, String personid, String reformperson, List<Long> failPointIds) {
        long start = System.currentTimeMillis();
        boolean isSubmitSuccess = false;
        String taskId = this.getPageCache().get("taskid");
        long taskIdInt = Long.parseLong(taskId);
        // As in subAndNext, the cached ids are parsed before the transaction starts.
        long sampraryLibIdInt = Long.parseLong(this.getPageCache().get("sampraryLibId"));
        Object newTaskId = null;
        if (isAllPass) {
            TXHandle txHandle = TX.required(this.getClass().getName() + "checksubmit");
            try {
                super.saveMessage(checks, true, taskIdInt, "0", TaskStateEnum.CHECKING.getValue());
                // Same state change as subAndNext on full pass. This path also records a
                // CHECKING_COMPLETE operation, recomputes the remaining time and creates the
                // history task, all in the same transaction.
                super.saveTask(taskIdInt, Long.parseLong(personid), TaskPoolTypeEnum.COMPLETE.getValue(), TaskStateEnum.QUA_CHECK_COMPLETED.getValue(), personid, null);
                TaskQcOperationRecordHelper.createOpRecord(taskIdInt, Long.valueOf(personid), QualityOperationEnum.CHECKING_COMPLETE, null);
                CalRemainingTime cal = new CalRemainingTime();
                cal.calRemainTimeOfQuaCheckTask(Collections.singletonList(taskIdInt), "7");
                newTaskId = this.saveQualityHistoryTask(taskIdInt);

                // 当质检样本被建立质检记录，立即更新其质检周期内质检次数。
                Map<String, Object> changeData = new HashMap<>(3);
                // One more check is counted in the sample library. The library is marked complete
                // with state "4" and a completion time when isCompleteQualityCheckLibrary reports
                // it complete.
                changeData.put("addnum", 1);

                if (isCompleteQualityCheckLibrary(sampraryLibIdInt)) {
                    changeData.put("checkcompletetime", new Date());
                    changeData.put("state", "4");
                }

                this.changeQualitySampleLib(sampraryLibIdInt, changeData);
                this.getView().returnDataToParent("hasreviewd");
                isSubmitSuccess = true;
            } catch (Throwable t) {
                txHandle.markRollback();
                log.error("质检任务提交出错", t);
                isSubmitSuccess = false;
            } finally {
                txHandle.close();
            }

        } else {
            TXHandle txHandle = TX.required(this.getClass().getName() + "checksubmit");
            try {
                super.saveMessage(checks, true, taskIdInt, "0", TaskStateEnum.CHECKING.getValue());
                super.saveTask(taskIdInt, Long.parseLong(reformperson), TaskPoolTypeEnum.PROCESSING.getValue(), TaskStateEnum.RECTIFYING.getValue(), personid, reformperson);
                // The rectifying hand-over is logged with the inspector as the operator and the
                // rectifier as the target person.
                TaskQcOperationRecordHelper.createOpRecord(taskIdInt, Long.valueOf(personid), QualityOperationEnum.CHECKING_TO_RECTIFYING, Long.valueOf(reformperson));

                if (!this.isExistToDoQualityCheckTask(sampraryLibIdInt)) {
                    Map<String, Object> changeData = new HashMap<>();
                    changeData.put("state", "1");
                    this.changeQualitySampleLib(sampraryLibIdInt, changeData);
                }
                this.getView().returnDataToParent("haschecked");
                isSubmitSuccess = true;
            } catch (Throwable t) {
                txHandle.markRollback();
                log.error("质检任务提交出错", t);
                isSubmitSuccess = false;
            } finally {
                txHandle.close();
            }
        }

        // After a successful commit the form is closed, where subAndNext would open the next task.
        if (isSubmitSuccess) {
            Map<String, Object> changeData = new HashMap<>();
            this.changeQualitySampleLib(sampraryLibIdInt, changeData);
            if (newTaskId != null) {
                taskIdInt = (long) newTaskId;
            }
            // 保存附件
            this.fireSaveAttachments("qcattachment", taskIdInt, 0L);

            this.getView().close();
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("提交失败，请稍后尝试。", "QualityCheckTaskHandlingPlugin_4", "ssc-task-formplugin", new Object[0]));
        }
        // Besides the task id and the outcome, the report records whether all points passed.
        Map<String, String> labels = new HashMap<>(3);
        labels.put("taskId", taskId);
        labels.put("allPass", String.valueOf(isAllPass));
        labels.put("success", String.valueOf(isSubmitSuccess));
        ObserveReporter.record("som", null, "ssc_submitQualityTaskApprove", new Date(), labels, (checks == null ? 0L : checks.size()), (System.currentTimeMillis() - start));
    }

    /**
     * 暂挂
     */
    private void pending() {
        long taskIdInt = Long.parseLong(this.getPageCache().get("taskid"));
        // 判断暂挂状态
        if (this.isPendingState(taskIdInt)) {
            this.getView().showTipNotification(ResManager.loadKDString("该质检任务已处于暂挂状态，请勿重复操作。", "QualityCheckTaskHandlingPlugin_5", "ssc-task-formplugin", new Object[0]), 1000);
            return;
        }
        super.openQualityPendingDialog(taskIdInt);
    }

    /**
     * 暂挂的逻辑
     */
    private void qualityPauseAction(Map<String, Object> returnData) {
        IDataModel model = this.getModel();
        Map<String, Object> dataMap = returnData;
        Integer totalSuccessCount = (Integer) dataMap.get("totalSuccessCount");
        String errorMsg = (String) dataMap.get("errorMsg");

        // A count of exactly one means the single task was suspended. Only then are the current
        // check results and rectifier saved with the task in PAUSE_CHECKING, keeping the current
        // handler.
        if (totalSuccessCount == 1) {
            String personid = this.getPageCache().get("personid");
            String taskId = this.getPageCache().get("taskid");
            long taskIdInt = Long.parseLong(taskId);

            DynamicObjectCollection checks = this.getModel().getEntryEntity("entryentitycheck");
            Object objReformperson = this.getModel().getValue("reformperson");
            String reformperson = null;
            if (objReformperson != null) {
                DynamicObject dyReformperson = (DynamicObject) objReformperson;
                reformperson = dyReformperson.getString("id");
            }
            boolean isSaveSuccess = false;
            TXHandle txHandle = TX.required(this.getClass().getName() + "bar_pending");
            try {
                super.saveMessage(checks, false, taskIdInt, "0", TaskStateEnum.CHECKING.getValue());
                super.saveTask(taskIdInt, Long.parseLong(personid), TaskPoolTypeEnum.PROCESSING.getValue(), TaskStateEnum.PAUSE_CHECKING.getValue(), personid, reformperson);
                isSaveSuccess = true;
            } catch (Throwable t) {
                txHandle.markRollback();
                log.error("质检任务暂挂后进行保存错误", t);
                isSaveSuccess = false;
            } finally {
                txHandle.close();
            }
            // 保存附件
            if (isSaveSuccess) {
                this.fireSaveAttachments("qcattachment", taskIdInt, 0L);
            }

            this.getView().showSuccessNotification(ResManager.loadKDString("暂挂成功。", "QualityCheckTaskHandlingPlugin_6", "ssc-task-formplugin", new Object[0]));
            // The page controls are locked, and qcpend is set to 1 to show the suspended state. On
            // failure, qcpend is reset to 0 so the flag matches the unchanged task.
            this.setPageControlState(false, TaskStateEnum.CHECKING.getValue());
            this.getModel().setValue("qcpend", 1);
        } else {
            this.getView().showErrorNotification(errorMsg);
            model.setValue("qcpend", 0);
        }
    }

    /**
     * 取消暂挂操作
     *
     * @param returnData 返回值
     */
    private void qualityCancelPauseAction(long taskIdInt, String personid, String reformperson, Map<String, Object> returnData) {
        IDataModel model = this.getModel();
        Map<String, Object> dataMap = returnData;
        Integer totalSuccessCount = (Integer) dataMap.get("totalSuccessCount");
        String errorMsg = (String) dataMap.get("errorMsg");

        // On success only the task row is written, back to CHECKING with the same handler and
        // rectifier. The check rows are not saved again.
        if (totalSuccessCount == 1) {
            TXHandle txHandle = TX.required(this.getClass().getName() + "bar_cancelpause");
            try {
                super.saveTask(taskIdInt, Long.parseLong(personid), TaskPoolTypeEnum.PROCESSING.getValue(), TaskStateEnum.CHECKING.getValue(), personid, reformperson);
            } catch (Throwable t) {
                // A failed save is rolled back and logged. The success notice below does not
                // depend on it.
                txHandle.markRollback();
                log.error("质检任务取消暂挂后进行保存错误", t);
            } finally {
                txHandle.close();
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("取消暂挂成功。", "QualityCheckTaskHandlingPlugin_9", "ssc-task-formplugin", new Object[0]));
            // The controls are unlocked and qcpend is cleared. On failure, qcpend stays at 1
            // because the task is still suspended.
            this.setPageControlState(true, TaskStateEnum.CHECKING.getValue());
            model.setValue("qcpend", 0);
        } else {
            this.getView().showErrorNotification(errorMsg);
            model.setValue("qcpend", 1);
        }
    }
}

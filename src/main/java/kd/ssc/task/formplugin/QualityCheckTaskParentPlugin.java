/*
 * Base for the quality-check task forms. On opening, it loads the task from the live or history
 * table and caches its ids. It fills the checkpoint rows from the sample library's check scheme,
 * using each point's last saved conclusion and message. Editing is locked while the task is paused
 * or when it is a history task. Subclasses then call saveMessage and saveTask when saving or
 * submitting. saveMessage appends one message to every checkpoint record. saveTask updates the
 * live task's handler, pool and state. Other helpers cover the sample library, attachments and the
 * pause dialog.
 */
package kd.ssc.task.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.common.QualityCheckSchemeUtil;
import kd.ssc.task.common.quality.QualityTaskHelper;
import kd.ssc.task.formplugin.quality.QualityApprovalPendingHelper;

/**
 * 质检任务操作界面的公共部分：打开时按任务加载检查点及质检说明，保存质检说明和任务，暂挂、附件等
 */
public abstract class QualityCheckTaskParentPlugin extends AbstractFormPlugin {

    /** 检查点分录按钮及字段，暂挂时锁定 */
    private static final String[] EDIT_KEYS = {"entryentitycheck", "allpass", "reformperson", "save", "checksubmit",
            "subandnext", "bar_pending"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on "toolbarap" items reach this form's item-click handling.
        this.addItemClickListeners("toolbarap");
    }

    /**
     * 打开时加载任务：缓存任务id、处理人、质检库和不通过数，填入检查点及上次保存的质检结论
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Without a taskid parameter the form stays empty and unlocked.
        Object taskIdParam = this.getView().getFormShowParameter().getCustomParam("taskid");
        if (taskIdParam == null) {
            return;
        }
        long taskId = Long.parseLong(taskIdParam.toString());
        // Only a Boolean TRUE marks a history task; a string "true" would not match.
        boolean isHistory = Boolean.TRUE.equals(this.getView().getFormShowParameter().getCustomParam("ishistory"));
        DynamicObject task = QueryServiceHelper.queryOne(isHistory ? "task_taskhistory" : "task_task",
                "id,personid,state,qualitysamplelibrary,reformperson", new QFilter[]{new QFilter("id", "=", taskId)});
        if (task == null) {
            return;
        }
        // Ids are kept in the page cache as strings; a missing value gives "0".
        long libId = task.getLong("qualitysamplelibrary");
        this.getPageCache().put("taskid", String.valueOf(taskId));
        this.getPageCache().put("personid", String.valueOf(task.getLong("personid")));
        this.getPageCache().put("sampraryLibId", String.valueOf(libId));

        Map<Long, DynamicObject> messages = new HashMap<>(8);
        // One record per checkpoint; if a point had two records, the later one loaded would
        // replace the earlier.
        for (DynamicObject record : BusinessDataServiceHelper.load("task_qualitymessagerecord", "point,ischeckok,entryentity.message",
                new QFilter[]{new QFilter("qualitycheck", "=", taskId)})) {
            messages.put(record.getLong("point"), record);
        }
        int noPassNum = 0;
        // beginInit and endInit surround the fill so that setting rows and values does not fire
        // change events as if the user had typed.
        this.getModel().beginInit();
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentitycheck");
        // Clearing first keeps rows from piling up if the data is created again.
        rows.clear();
        DynamicObject scheme = QualityCheckSchemeUtil.getQualityCheckScheme(libId);
        // With no scheme there are no rows, so noPassNum stays 0 and allpass shows true.
        if (scheme != null) {
            for (DynamicObject cp : scheme.getDynamicObjectCollection("cpentry")) {
                long pointId = cp.getLong("cpname.id");
                DynamicObject record = messages.get(pointId);
                // A point without a saved record counts as passed; for example, three points with
                // one saved failure give noPassNum 1 and allpass false.
                boolean pass = record == null || record.getBoolean("ischeckok");
                DynamicObjectCollection msgs = record == null ? null : record.getDynamicObjectCollection("entryentity");
                DynamicObject row = rows.addNew();
                row.set("point", cp.get("cpname"));
                row.set("checksuccess", pass);
                // Shows the newest message, which is the last one appended to the record's
                // entries.
                row.set("checkinfo", msgs == null || msgs.isEmpty() ? null : msgs.get(msgs.size() - 1).getString("message"));
                if (!pass) {
                    noPassNum++;
                }
            }
        }
        this.getModel().setValue("allpass", noPassNum == 0);
        // A reform person id of 0 is shown as empty instead of as an id.
        this.getModel().setValue("reformperson", task.getLong("reformperson") == 0L ? null : task.getLong("reformperson"));
        this.getModel().setValue("qcpend", QualityApprovalPendingHelper.isCancelPause(task.getString("state")) ? 1 : 0);
        this.getModel().endInit();
        this.getPageCache().put("nopassnum", String.valueOf(noPassNum));
        // Editable only for a live task that is not paused; history tasks stay read-only whatever
        // their state.
        this.setPageControlState(!isHistory && !QualityApprovalPendingHelper.isCancelPause(task.getString("state")),
                task.getString("state"));
    }

    /**
     * 保存各检查点的质检结论和说明（每个检查点一条消息记录，说明追加为消息）
     *
     * @param isSubmit    是否提交
     * @param messageType 消息类型
     * @param taskState   写消息时任务的状态
     */
    protected void saveMessage(DynamicObjectCollection checks, boolean isSubmit, long taskId, String messageType, String taskState) {
        // Existing records are found by point id so that a save updates them instead of
        // duplicating them.
        Map<Long, DynamicObject> records = new HashMap<>(8);
        for (DynamicObject record : BusinessDataServiceHelper.load("task_qualitymessagerecord",
                "point,qualitycheck,ischeckok,rebackcount,entryentity.message",
                new QFilter[]{new QFilter("qualitycheck", "=", taskId)})) {
            records.put(record.getLong("point"), record);
        }
        String userId = String.valueOf(RequestContext.get().getCurrUserId());
        // One record per checkpoint row; a row whose point has no record gets a new one with
        // rebackcount 0.
        DynamicObject[] saves = new DynamicObject[checks.size()];
        int i = 0;
        for (DynamicObject check : checks) {
            long pointId = check.getLong("point.id");
            DynamicObject record = records.get(pointId);
            if (record == null) {
                record = BusinessDataServiceHelper.newDynamicObject("task_qualitymessagerecord");
                record.set("point", pointId);
                record.set("qualitycheck", taskId);
                record.set("rebackcount", 0);
            }
            record.set("ischeckok", check.getBoolean("checksuccess"));
            // A message is always appended, never replaced, so each save adds one more entry to
            // the point's history, including a blank one when checkinfo is empty.
            DynamicObject msg = record.getDynamicObjectCollection("entryentity").addNew();
            msg.set("message", check.getString("checkinfo"));
            msg.set("datetime", new Date());
            msg.set("messagetype", messageType);
            msg.set("usercheck", userId);
            // The new-message flag is set only when submitting, not on a plain save.
            msg.set("isnewmessage", isSubmit);
            saves[i++] = record;
        }
        // Everything is written in one save call for all checkpoints.
        SaveServiceHelper.save(saves);
    }

    /**
     * 更新任务的处理人、任务池、状态和整改人
     *
     * @param checkPerson 质检人（原受理人）
     */
    protected void saveTask(long taskId, long personId, String poolType, String state, String checkPerson, String reformperson) {
        // Loads the full live task, so this applies only to tasks still in the task table.
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "task_task");
        task.set("personid", personId);
        task.set("pooltype", poolType);
        task.set("state", state);
        // checkPerson must be a numeric string; Long.parseLong throws on null or on other text.
        task.set("orignalperson", Long.parseLong(checkPerson));
        // A null reform person is stored as 0, which is shown as empty when the form opens again.
        task.set("reformperson", reformperson == null ? 0L : Long.parseLong(reformperson));
        task.set("qualitychecktime", new Date());
        // The completion time is set only when the task moves into the complete pool.
        if (TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
            task.set("completetime", new Date());
        }
        SaveServiceHelper.save(new DynamicObject[]{task});
    }

    /**
     * 已完成的质检任务移入任务历史表，返回历史任务id
     */
    protected Object saveQualityHistoryTask(long taskId) {
        return QualityTaskHelper.saveQualityHistoryTask(taskId);
    }

    protected boolean isCompleteQualityCheckLibrary(long sampleLibId) {
        return QualityCheckSchemeUtil.isCompleteQualityCheckLibrary(sampleLibId);
    }

    protected boolean isExistToDoQualityCheckTask(long sampleLibId) {
        return QualityCheckSchemeUtil.isExistToDoQualityCheckTask(sampleLibId);
    }

    protected boolean changeQualitySampleLib(long sampleLibId, Map<String, Object> changeData) {
        return QualityCheckSchemeUtil.changeQualitySampleLib(sampleLibId, changeData);
    }

    /**
     * 附件面板中新上传的附件保存到任务
     */
    protected void fireSaveAttachments(String panelKey, long taskId, long operatorId) {
        AttachmentPanel panel = this.getControl(panelKey);
        // Upload is skipped when the panel holds no attachment data.
        List<Map<String, Object>> attachments = panel.getAttachmentData();
        if (attachments != null && !attachments.isEmpty()) {
            AttachmentServiceHelper.upload("task_task", taskId, panelKey, attachments);
        }
    }

    /**
     * 打开暂挂原因选择界面，关闭后回到 closedCallBack 的 "action_quality_pause"
     */
    protected void openQualityPendingDialog(long taskId) {
        FormShowParameter para = new FormShowParameter();
        para.setFormId("task_qcpendingreasonsel");
        para.getOpenStyle().setShowType(ShowType.Modal);
        // The pause flow continues in closedCallBack under the "action_quality_pause" key after
        // the dialog closes.
        para.setCloseCallBack(new CloseCallBack(this, "action_quality_pause"));
        // The task id is passed as a one-item list under "taskIds".
        para.setCustomParam("taskIds", java.util.Collections.singletonList(taskId));
        this.getView().showForm(para);
    }

    /** 任务是否处于暂挂状态 */
    protected boolean isPendingState(long taskId) {
        DynamicObject task = QueryServiceHelper.queryOne("task_task", "state", new QFilter[]{new QFilter("id", "=", taskId)});
        // A missing task counts as not paused.
        return task != null && QualityApprovalPendingHelper.isCancelPause(task.getString("state"));
    }

    /**
     * 暂挂时锁定质检内容和提交按钮，只留取消暂挂；取消暂挂后恢复
     */
    protected void setPageControlState(boolean enable, String state) {
        this.getView().setEnable(enable, EDIT_KEYS);
        // Cancel-pause shows only while editing is locked and the check is not complete, so a
        // finished history task shows neither editing nor cancel-pause.
        this.getView().setVisible(!enable && !TaskStateEnum.QUA_CHECK_COMPLETED.getValue().equals(state), "bar_cancelpause");
    }
}

package kd.ssc.task.formplugin;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.component.ApprovalRecord;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.enums.approveRebuild.ApproveOriginEnum;
import kd.ssc.enums.approveRebuild.MsgTypeEnum;
import kd.ssc.exception.ExceptionUtil;
import kd.ssc.task.approveRebuild.helper.TaskApproveSuccessHelper;
import kd.ssc.task.common.TaskApprevalPluginUtil;
import kd.ssc.task.common.VoucherBtnEnum;
import kd.ssc.task.formplugin.util.ArtiCheckPointUtil;
import kd.ssc.task.formplugin.util.TaskApproveUtil;
import kd.ssc.task.image.SscImageServiceHelper;
import kd.ssc.task.image.SscImageServiceUtil;

/**
 * Form plugin for shared service tasks that handles cancel pause, rescan, cancel rescan and
 * return-with-rescan, along with audit dispatch.
 */
public class TaskApproveFormPlugin extends AbstractFormPlugin implements RowClickEventListener,
        BeforeF7SelectListener, AfterF7SelectListener, TabSelectListener, SignCallbackLisenter {
	private static final Log log = LogFactory.getLog(TaskApproveFormPlugin.class);

    /**
     * Returns the ids of the top-level tasks of an instance, those whose parenttaskid is 0. Null
     * task ids are skipped, and an instance with none gives an empty list.
     */
    public List<Long> getStartInstTaskId(Long insId) {
        List<Long> taskIdList = new ArrayList<>();
        QFilter qFilter1 = new QFilter("instantid", "=", insId);
        QFilter qFilter2 = new QFilter("parenttaskid", "=", 0);
        DynamicObjectCollection queryList = QueryServiceHelper.query("task_partaskinstnode", "taskid", new QFilter[]{qFilter1,qFilter2});
        for (DynamicObject dyo : queryList) {
            if (dyo.get("taskid") != null) {
                taskIdList.add(dyo.getLong("taskid"));
            }
        }
        return taskIdList;
    }

    /**
     * Collects each distinct Long task id from the list and deletes all of them from task_task.
     * Only the row whose id matches taskId gets a history entry with AUDIT_NOTPASSED, and that
     * entry's keys are returned. If nothing matches, an empty array is returned. Ids that are not
     * Long are neither deleted nor matched.
     */
    private Object[] processCurTask(String taskId, DynamicObjectCollection taskList) {
        HashSet<Object> pkList = new HashSet<>();
        Object[] keys = new Object[]{};
        for (DynamicObject task : taskList) {
            Object taskIdTmp = task.get("taskid");
            if (taskIdTmp == null) {
                continue;
            }
            // The set stops a repeated task id from writing a second history entry or being listed
            // twice in the delete filter.
            if (pkList.contains(taskIdTmp)) {
                continue;
            }
            if (taskIdTmp instanceof Long) {
                pkList.add(taskIdTmp);
                // The id is compared as text, so a string taskId such as "1001" matches a Long
                // 1001L.
                if (taskId.equals(taskIdTmp.toString())) {
                    keys = insertTaskHistoryAndStateChangeHis((Long) taskIdTmp,
                            Integer.parseInt(TaskStateEnum.AUDIT_NOTPASSED.getValue()));

                }
            }
        }
        // History is written before the delete, so the matching task is recorded while its row
        // still exists.
        QFilter qFilter = new QFilter("id", "in", pkList);
        DeleteServiceHelper.delete("task_task", new QFilter[]{qFilter});
        return keys;
    }

    /**
     * Returns false without auditing when no check point is selected. Otherwise the audit goes to
     * the embedded bill or the next bill.
     */
    private boolean auditPass0() {
        IFormView assistView = getCurAssistViewByPgCache();
        if(!ArtiCheckPointUtil.isArtiCheckPointSelected(getView(), assistView.getModel())) {
            return false;
        }
        // 清空决策项
        getPageCache().put("decisionitem", null);

        if (isEmbedBill()) {
            embedBillAudit();
        } else {
            nextBillAudit();
        }
        return true;
    }

    private void cancelPause() {
        DynamicObject curTask = getSelectRowData();
        List<String> pauseStates =
                Arrays.asList(TaskStateEnum.PAUSE.getValue(), TaskStateEnum.PAUSE_CHECKING.getValue(),
                        TaskStateEnum.PAUSE_RECTIFYING.getValue(), TaskStateEnum.PAUSE_REVIEW.getValue());
        // A null row also lands here, so curTask is non-null when its billid is read after
        // success.
        if (curTask == null || !pauseStates.contains(curTask.getString("state"))) {
            getView().showTipNotification(ResManager.loadKDString("只有“暂挂”状态的任务可取消暂挂。", "TaskApprevalPlugin_11",
                    "ssc-task-formplugin", new Object[0]));
            return;
        }

        long taskId = getCacheTaskIDLong();
        Map<String, Object> paramMap = new HashMap<>(8);
        paramMap.put("taskId", taskId);
        long currUserId = RequestContext.get().getCurrUserId();
        paramMap.put("currentPersonId", currUserId);
        paramMap.put("origin", ApproveOriginEnum.FORM.getValue());
        String erpNumber = getErpNumberAndCacheBindNum();
        IFormView subView = getSubViewByPageCachePgIDPro();
        String subPageId = subView.getPageId();
        String appId = subView.getServiceAppId(subPageId);
        paramMap.put("subPageId", subPageId);
        paramMap.put("appId", appId);
        
		// Only the KDCC ERP runs bill operation "5" with the cancel. Every other ERP sends billOpr
		// false with an empty key.
		if ("KDCC".equalsIgnoreCase(erpNumber)) {
			Map.Entry<Boolean, String> isInvokeBillOpMap = isInvokeBillOp("5",false);
			paramMap.put("billOpr", isInvokeBillOpMap.getKey());
			paramMap.put("billOpKey", isInvokeBillOpMap.getValue());
		} else {
			paramMap.put("billOpr", false);
			paramMap.put("billOpKey", "");
		}

        // The ignore-warn flag is used once. It is removed after being copied into the request, so
        // it only affects this call.
        String ignoreWarnStr = getPageCache().get("key_billOp_ingoreWarn");
        if (StringUtils.isNotEmpty(ignoreWarnStr)) {
            paramMap.put("ignoreWarn", ignoreWarnStr);
            // 任务操作过后，移除这个缓存
            getPageCache().remove("key_billOp_ingoreWarn");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ssc", "task",
                "ITaskService", "taskApproveByCancelPend", new Object[]{paramMap});
        // Only the strings "true" and "false" are handled. Any other value, including a missing
        // one, shows nothing.
        String success = (String) resultMap.get("success");
        if ("true".equals(success)) {
        	//刷新信息
        	List<IApprovalRecordGroup> approvalRecordGroups = TaskApproveUtil.setOperatingRecordTop5(curTask.getString("billid"));
        	IFormView assistView = getCurAssistViewByPgCache();
        	 Map<String, Object> params = new HashMap<String, Object>(1);
             params.put("isPC", "true");
             ((ApprovalRecord) assistView.getControl("pauserecordap"))
            .setParameters(params);
        	((ApprovalRecord) assistView.getControl("pauserecordap"))
        	.setArData(approvalRecordGroups);

            // 保存评审信息
            TaskApproveSuccessHelper.saveArtiCheckPointInfo(taskId, getCurAssistModelByPgCache(), "3");

            getModel().setValue("operationgroupfield", "1");
            getView().showSuccessNotification(ResManager.loadKDString("取消暂挂成功。", "MytaskListPlugin_48",
                    "ssc-task-formplugin", new Object[0]));
            // The state cache is set to TO_BE_AUDIT before setApproveInfoVisible reads it back.
            getPageCache().put("state", TaskStateEnum.TO_BE_AUDIT.getValue());
            setApproveInfoVisible(getPageCache().get("state"), getPageCache().get("pooltype"), getView(), getModel(),
                    true);
            List<String> allShow = Arrays.asList(VoucherBtnEnum.PREVIEW_VOUCHER.getValue(),
                    VoucherBtnEnum.CHECK_VOUCHER.getValue(), VoucherBtnEnum.SAVE_VOUCHER.getValue(),
                    VoucherBtnEnum.DELETE_VOUCHER.getValue());
            getView().setEnable(Boolean.TRUE, allShow.toArray(new String[] {}));
            getView().updateView("flexpanelap");
        } else if ("false".equals(success)) {
            boolean hasShow = showBillOpResult(subView, resultMap);
            if (!hasShow) {
                String msg = (String) resultMap.get("msg");
                String msgType = (String) resultMap.get("msgType");
                // A missing message type is shown as a warning. Types other than WARN or ERROR
                // show nothing.
                if (StringUtils.isEmpty(msgType) || MsgTypeEnum.WARN.getValue().equals(msgType)) {
                    getView().showTipNotification(msg);
                } else if (MsgTypeEnum.ERROR.getValue().equals(msgType)) {
                    getView().showErrorNotification(msg);
                }
            }
        }
    }

    // 保存审批操作
    private void saveApproveop() {
        // This throws if the taskid page cache is missing or not numeric.
        QFilter toDisfilter = new QFilter("id", "=", Long.parseLong(getPageCache().get("taskid")));
        DynamicObject taskObjs = BusinessDataServiceHelper.loadSingle("task_task", "approveop",
                new QFilter[]{toDisfilter});
        taskObjs.set("approveop", getModel().getValue("operationgroupfield"));
        SaveServiceHelper.save(new DynamicObject[] {taskObjs});
    }

    /**
     * 取消退扫
     */
    private void cancelRescan() {
        Long taskId = getCacheTaskIDLong();
        String state = getSelectRowDataState();
        if (!TaskStateEnum.RESCAN.getValue().equals(state)) {
            getView()
                    .showTipNotification(ResManager.loadKDString("只有退扫状态的任务可取消退扫。", "TaskApprevalPlugin_12",
                            "ssc-task-formplugin", new Object[0]));
            return;
        }
        String billid = getPageCache().get("billID");
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setBillId(billid);
        ImageInfo imageInfoInside = ImageServiceHelper.getImageInfoInside(imageInfo);
        // 没有影像映射记录
        if (imageInfoInside == null) {
            getView().showTipNotification(ResManager.loadKDString("单据无影像映射记录。", "TaskApprevalPlugin_18",
                    "ssc-task-formplugin", new Object[0]));
            return;
        }

        // A result of 0 means the bill operation did not succeed. The method stops before any
        // image or task record is changed.
        int billOprSuccess = billOprByBeforeTask("6");
        if (billOprSuccess == 0) {
            return;
        }

        // A single space is recorded as the opinion for both the state change and the task
        // message.
        String opinion = " ";

        // 流程附言使用最新填写的内部处理意见
        String innermsg = (String) getModel().getValue("innermsg");

        try {
            String imageNumber = imageInfoInside.getImageNo();
            log.info("调用取消退扫接口参数--imagenumber：" + imageNumber + "\tbillid:" + billid);
            SscImageServiceHelper.cancelrescan(imageNumber, billid, "20");

            // 记录状态变更，操作类型为取消退扫（20）
            insertStateChange(opinion, null, "20");

            // 更新影像映射中的影像总流程状态
            SscImageServiceUtil.updateAccountByImageNumber(imageNumber, "2");

            // 更新任务处理意见及流程附言
            updateTaskMsg(opinion, innermsg, "20");

            // 保存评审信息
            TaskApproveSuccessHelper.saveArtiCheckPointInfo(taskId,
                                                            getCurAssistModelByPgCache(), "6");

            // The value is set first because saveApproveop reads operationgroupfield and stores it
            // as approveop.
            getModel().setValue("operationgroupfield", "1");
            saveApproveop();

            // 取消退扫成功后按钮恢复
            getView().showSuccessNotification(ResManager.loadKDString("取消退扫成功", "TaskApprevalPlugin_15",
                    "ssc-task-formplugin", new Object[0]));
            getPageCache().put("state", TaskStateEnum.TO_BE_AUDIT.getValue());
            setApproveInfoVisible(getPageCache().get("state"), getPageCache().get("pooltype"), getView(), getModel(),
                    true);
            List<String> allShow = Arrays.asList(VoucherBtnEnum.PREVIEW_VOUCHER.getValue(),
                    VoucherBtnEnum.CHECK_VOUCHER.getValue(), VoucherBtnEnum.SAVE_VOUCHER.getValue(),
                    VoucherBtnEnum.DELETE_VOUCHER.getValue());
            getView().setEnable(Boolean.TRUE, allShow.toArray(new String[] {}));
            getView().updateView("flexpanelap");
        } catch (Exception e) {
            // Errors are shown as a tip and not rethrown. Nothing in this block undoes steps that
            // ran before the failure.
            log.error("取消退扫出错：" + e.getMessage(), e);
            getView().showTipNotification(String.format(
                    ResManager.loadKDString("取消退扫出错：%s", "TaskApprevalPlugin_16", "ssc-task-formplugin", new Object[0]),
                    e.getMessage()));
        }
    }

    /**
     * 退扫
     */
    private boolean rescan() {
        // 校验待处理状态
        String state = getSelectRowDataState();
        if (!TaskStateEnum.TO_BE_AUDIT.getValue().equals(state)
                && !TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(state)) {
            getView().showTipNotification(ResManager.loadKDString("只有“待处理”或“影像重传”状态的任务才可以退扫。",
                    "TaskApprevalPlugin_17", "ssc-task-formplugin", new Object[0]));
            return false;
        }
        String billid = getPageCache().get("billID");
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setBillId(billid);
        ImageInfo imageInfoInside = ImageServiceHelper.getImageInfoInside(imageInfo);
        // 没有影像映射记录
        if (imageInfoInside == null) {
            getView().showTipNotification(ResManager.loadKDString("单据无影像映射记录。", "TaskApprevalPlugin_18",
                    "ssc-task-formplugin", new Object[0]));
            return false;
        }
        String opinion = (String) getModel().getValue("opinion");
        String innermsg = (String) getModel().getValue("innermsg");
        String rescanOpinion = (String) getModel().getValue("rescanopinion");
        // An empty outer opinion falls back to the rescan opinion for the task message. The state
        // change always records the rescan opinion.
        if (opinion.isEmpty()) {
            opinion = rescanOpinion;
        }

        try {
            // Only image states "2" and "4" allow rescan. Any other state, including null, stops
            // here before the bill operation runs.
            if (!"2".equals(imageInfoInside.getImageState()) && !"4".equals(imageInfoInside.getImageState())) {
                getView().showErrorNotification(ResManager.loadKDString("单据无影像，请先上传影像。",
                        "TaskApprevalPlugin_20", "ssc-task-formplugin", new Object[0]));
                return false;
            } else {
                // The bill operation runs before the image service call, so a failed operation
                // leaves the image untouched.
                int billOprSuccess = billOprByBeforeTask("4");
                if (billOprSuccess == 0) {
                    return false;
                }

                // 调用影像退扫接口
                log.info("调用退回重扫接口参数：\tbillid:" + billid);
                SscImageServiceHelper.rescan(imageInfoInside.getImageNo(), billid, rescanOpinion);

                // 记录状态变更，操作类型为退扫（5）
                insertStateChange(rescanOpinion, null, "5");

                // 更新影像映射中的影像总流程状态
                SscImageServiceUtil.updateAccountByImageNumber(imageInfoInside.getImageNo(), "3");

                SscImageServiceUtil.updateImageScanIntoRescan(imageInfoInside.getImageNo());
                doSave(false);

                // 更新任务处理意见及流程附言
                updateTaskMsg(opinion, innermsg, "5");
                // 退扫成功
                getView().showSuccessNotification(ResManager.loadKDString("退回重扫成功",
                        "TaskApprevalPlugin_21", "ssc-task-formplugin", new Object[0]));
                // 关闭窗口
                getView().close();
            }
        } catch (Exception e) {
            log.error("退扫出错：" + e.getMessage(), e);
            getView().showErrorNotification(String.format(ResManager.loadKDString("退扫出错。出错原因：“%s”。",
                    "TaskApprevalPlugin_22", "ssc-task-formplugin", new Object[0]),
                    e.getMessage() + "\n" + ExceptionUtil.getStackTrace(e)));
            return false;
        }
        return true;
    }

    // 打回并退扫
    private boolean returnboth() {
        // A missing image mapping does not stop this action. The task is still returned, only
        // without rescan.
        boolean isCanRescan = true;

        // 校验待处理状态
        String state = getSelectRowDataState();
        if (!TaskStateEnum.TO_BE_AUDIT.getValue().equals(state)
                && !TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(state)) {
            getView().showTipNotification(ResManager.loadKDString("只有“待处理”或“影像重传”状态的任务才可以退扫。",
                    "TaskApprevalPlugin_17", "ssc-task-formplugin", new Object[0]));
            return false;
        }
        String billid = getPageCache().get("billID");
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setBillId(billid);
        ImageInfo imageInfoInside = ImageServiceHelper.getImageInfoInside(imageInfo);
        // 没有影像映射记录
        if (imageInfoInside == null) {
            log.info("无影像记录" + billid);
            isCanRescan = false;
        }
        String opinion = (String) getModel().getValue("opinion");// 外部处理意见
        String innermsg = (String) getModel().getValue("innermsg");// 内部处理意见

        // 处理意见为空时默认为“退回重扫”
        if (opinion.isEmpty()) {
            // Empty opinions default to the localized return-and-rescan text for both the outer
            // and inner message.
            opinion = ResManager.loadKDString("退回重扫", "TaskApprevalPlugin_19", "ssc-task-formplugin", new Object[0]);
        }
        if (innermsg.isEmpty()) {
            innermsg = ResManager.loadKDString("退回重扫", "TaskApprevalPlugin_19", "ssc-task-formplugin", new Object[0]);
        }

        // isCanRescan is tested first, so when there is no image mapping, getImageState is never
        // called on the null mapping.
        try {
            // 如果存在影像但是没有影像数则不进行退扫操作
            if (isCanRescan && !"2".equals(imageInfoInside.getImageState())
                    && !"4".equals(imageInfoInside.getImageState())) {
                log.info("单据无影像，请先上传影像" + billid);
                isCanRescan = false;
            }

            log.info("调用退回重扫接口参数:" + billid);
            // 保存评审信息之前先获取决策项
            String taskId = getPageCache().get("taskid");
            // A missing or non-numeric taskid cache throws NumberFormatException here. It is
            // caught below and shown as an error.
            List<Long> taskIds = Collections.singletonList(Long.valueOf(taskId));
            // Decision items are looked up before the check point info is saved, and that lookup
            // decides which branch runs.
            List<Long> relationList = TaskApprevalPluginUtil.getDecisionItemId("bar_repulse_mytask", taskIds);
            // 保存评审信息
            ArtiCheckPointUtil.saveArtiCheckPointInfo(null, getPageCache().get("taskid"), getModel(), null, false,
                    null, null);
            // 有决策项的进入决策项流程
            if (relationList != null && relationList.size() != 0) {
                // With decision items, rescan and the no-pass handling are left to the decision
                // flow, which receives isCanRescan. The hasDecision flag marks this for later
                // steps.
                processDecisionItemData("bd_nopass", isCanRescan);
                getPageCache().put("hasDecision", "true");
            } else {
                // 清除决策项标记
                getPageCache().put("hasDecision", null);

                // 不存在影像的不用走退回重扫逻辑
                if (isCanRescan) {
                    // The rescan reason comes from the withdrawal field, while the state change
                    // and task message use the opinion.
                    String returnReason = (String) getModel().getValue("withdrawal");
                    SscImageServiceHelper.rescan(imageInfoInside.getImageNo(), billid, returnReason);

                    // 记录状态变更，操作类型为退扫（5）
                    insertStateChange(opinion, innermsg, "5");

                    // 更新影像映射中的影像总流程状态
                    SscImageServiceUtil.updateAccountByImageNumber(imageInfoInside.getImageNo(), "3");

                    // 更新任务处理意见及流程附言
                    updateTaskMsg(opinion, innermsg, "5");
                }
                // The withdrawal page cache holds a JSON list of Long ids for the no-pass
                // handling.
                List<Long> withdrawals =
                        SerializationUtils.fromJsonStringToList(getPageCache().get("withdrawal"), Long.class);
                if (isEmbedBill()) {
                    embedBillNoPassHandle(withdrawals);
                } else {
                    nextBillNoPassHandle(0L, withdrawals);
                }
            }

        } catch (Exception e) {
            log.error("退扫出错：" + e.getMessage(), e);
            getView().showErrorNotification(String.format(ResManager.loadKDString("退扫出错。出错原因：“%s”。",
                    "TaskApprevalPlugin_22", "ssc-task-formplugin", new Object[0]),
                    e.getMessage() + "\n" + ExceptionUtil.getStackTrace(e)));
            return false;
        }
        return true;
    }

}

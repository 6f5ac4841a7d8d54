/*
 * List plugin for smart-approval algorithm models. It checks the license before the list opens and
 * shows only the latest training record for each of the four model numbers. It replaces each row's
 * name and description with localized text before display. It also handles three buttons: open the
 * mapping settings, open a model's detail page, or sync real approval outcomes from task history
 * into approval results. The sync loads pending results, looks up each one's history task by
 * source task id, fills in bill number, subject and prediction-hit flags, and then saves the
 * changed rows in one batch.
 */
package kd.ssc.task.formplugin.smartApproval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.smartApproval.enums.AlgriModelNameEnum;
import kd.ssc.task.util.SscLicenseUtil;

/**
 * 智能审核算法模型列表 插件
 **/
public class AlgorithmModeListPlugin extends AbstractListPlugin {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        //校验组件
        this.checkFeatureLicense( e);
    }
    /**
     * @param e
     * 校验组件
     */
    private void checkFeatureLicense( PreOpenFormEventArgs e) {
        String version = LicenseServiceHelper.getProductVersion();
        // This is a plain string comparison: a version such as "8.1" takes the group-license
        // check, while "7.5" takes the feature-license check.
        if ("8.0".compareTo(version) <= 0) {
            SscLicenseUtil.checkGroupLicense5_0(e, "task_algri_mode");
        } else {
            SscLicenseUtil.checkFeatureLicense("PRO_SSC_IAA", e);
        }
    }
    @Override
    public void initialize() {
        super.initialize();
        BillList billList=this.getControl("billlistap");
        // This runs on each page of rows just before it is packaged for the client, so the stored
        // name and description are overridden only in what is displayed.
        billList.addBeforePackageDataListener(event->{
            // These are declared outside the loop, so a row whose number matches none of the four
            // models keeps the previous row's name and description, or empty strings if it is the
            // first row.
            String name="";
            String description="";
            //匹配资源文件中的模型名称和模型描述
            for(DynamicObject row:event.getPageData()){
                if(AlgriModelNameEnum.UNPASS.getNumber().equals(row.getString("number"))){
                    name=AlgriModelNameEnum.UNPASS.getBridge().loadKDString();
                    description=ResManager.loadKDString("基于过去12个月的审核任务的数据训练，预测审核任务的通过、不通过以及对应概率，并且给与审核结果推荐。同时，本算法还会推荐并展示预测每一条任务的解析过程和历史相似审核任务供审核人员参考。","TaskDataUploadHelper_1","ssc-task-formplugin",new Object[0]);
                }else if(AlgriModelNameEnum.WITHDRAWAL.getNumber().equals(row.getString("number"))){
                    name=AlgriModelNameEnum.WITHDRAWAL.getBridge().loadKDString();
                    description=ResManager.loadKDString("基于过去12个月的审核任务数据训练，如果审核任务预测结果为“不通过”则会根据多项相关因素预测并推荐概率最高的“批退原因”选项。","TaskDataUploadHelper_3","ssc-task-formplugin",new Object[0]);
                }else if(AlgriModelNameEnum.OPERATION.getNumber().equals(row.getString("number"))){
                    name=AlgriModelNameEnum.OPERATION.getBridge().loadKDString();
                    description=ResManager.loadKDString("基于过去12个月的审核任务数据训练，本算法将根据预测的审核结果（通过/不通过）和其他相关因素推荐每条审核任务默认的审批“操作类型”选项。","TaskDataUploadHelper_5","ssc-task-formplugin",new Object[0]);
                }else if(AlgriModelNameEnum.BREAKRULE.getNumber().equals(row.getString("number"))){
                    name=AlgriModelNameEnum.BREAKRULE.getBridge().loadKDString();
                    description=ResManager.loadKDString("基于过去12个月的审核任务数据训练，如果审核任务预测结果为“通过”则会根据多项相关因素预测并推荐概率最高的“信用扣分项”选项。","TaskDataUploadHelper_7","ssc-task-formplugin",new Object[0]);
                }
                row.set("name",name);
                row.set("description",description);
            }

        });
    }
    @Override
    public void setFilter(SetFilterEvent e) {
        // This restricts the list to the ids returned by getLastTrainModIds, one per model number
        // that has any training record.
        List<Long> lastTrainModeId = this.getLastTrainModIds();
        e.getQFilters().add(new QFilter("id","in",lastTrainModeId));
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof Donothing) {
            String opKey = ((Donothing) source).getOperateKey();
            // The mapping settings and the detail page both open as new tabs in the main page's
            // "tabap" container.
            if ("config".equals(opKey)) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("task_mapping_setting");
                showParameter.getOpenStyle().setTargetKey("tabap");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
            } else if ("detail".equals(opKey)) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("task_algri_mode_detail");
                showParameter.getOpenStyle().setTargetKey("tabap");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The detail page gets the focused row's model number as a custom parameter. The
                // caption is set only when the number maps to a known model.
                String number = ((Donothing) source).getListFocusRow().getNumber();
                AlgriModelNameEnum nameEnum = AlgriModelNameEnum.getByNumber(number);
                if (nameEnum != null){
                    showParameter.setCaption(nameEnum.getBridge().loadKDString());
                }
                showParameter.setCustomParam("number", number);
                this.getView().showForm(showParameter);
            } else if ("syncdata".equals(opKey)) {
                // 人工审批信息获取
                this.syncApprovalInfoFromHisTask();
            }
        }
    }

    /**
     * 根据已转单的历史任务，补全审核结果的任务号、主题及各项预测命中结果
     */
    private void syncApprovalInfoFromHisTask() {
        // 加载已有实际审核结果但尚未填充任务号的审核结果
        DynamicObject[] approvalResults = BusinessDataServiceHelper.load("task_approval_result",
                "taskid,subject,billnumber,predictpass,breakrule,operation,withdrawal,realpass,realbreakrule,realoperation,realwithdrawal,realpredictresult,breakrulepredictresult,operationpredictresult,withdrawalpredictresult,newrealbreakrule,newrealwithdrawal",
                new QFilter("realpass", "!=", " ").and(new QFilter("billnumber", "=", " ")).toArray(), null, 2000);

        // The load above picks results whose realpass is not a single space (a real outcome
        // exists) and whose billnumber is still a single space (not yet synced), capped at 2000
        // rows. Each successful sync fills billnumber, so repeated runs work through larger
        // backlogs.
        if (approvalResults.length == 0) {
            this.getView().showSuccessNotification("There is no approval result need to be synchronized.");
            return;
        }
        // 需要更新的审核结果对应的任务Id
        Set<Long> taskIds = Arrays.stream(approvalResults).map(result -> result.getLong("taskid")).collect(Collectors.toSet());
        // 从已转单的历史任务中获取需要的字段
        DynamicObjectCollection taskHis = QueryServiceHelper.query("task_taskhistory",
                "sourcetaskid,subject,billnumber",
                new QFilter("sourcetaskid", "in", taskIds).toArray());
        // 记录历史审核任务Id和历史任务号(对任务Id去重)
        Map<Long, DynamicObject> id2HisTask = taskHis.stream()
                .collect(Collectors.toMap(task -> task.getLong("sourcetaskid"), task -> task, (task, task2) -> task));
        // 将历史任务号和历史任务主题填充到需要更新的审核结果中
        ArrayList<Object> toBeUpdated = new ArrayList<>(approvalResults.length);
        // Results whose task id has no history entry are skipped and stay pending for a later run.
        for (DynamicObject approvalRes : approvalResults) {
            try {
                // 获取每条历史审核任务
                DynamicObject hisTask = id2HisTask.get(approvalRes.getLong("taskid"));
                // The merge function in the map above keeps the first history row when a source
                // task id occurs more than once.
                if (hisTask != null) {
                    // 填充历史任务号
                    approvalRes.set("billnumber", hisTask.getString("billnumber"));
                    approvalRes.set("subject", hisTask.getString("subject"));
                    // 填充实际预测结果至预测结果表
                    if ("1".equals(approvalRes.getString("realpass"))) {
                        // Prediction hit for a passed task: realpass "1" with predictpass "1"
                        // gives realpredictresult "1", and any other predictpass gives "0".
                        approvalRes.set("realpredictresult", "1".equals(approvalRes.getString("predictpass")) ? "1" : "0");
                        // 信用扣分项预测依赖于预测结果为通过的任务，如果信用扣分项realbreakrule和预测的新数据newrealbreakrule匹配则认为预测命中，否则未命中
                        DynamicObjectCollection newrealbreakrule = approvalRes.getDynamicObjectCollection("newrealbreakrule");
                        // 如果有预测的信用扣分项
                        if (!newrealbreakrule.isEmpty()) {
                            String breakRulePredictRes = "0";
                            for (DynamicObject dynamicObject : newrealbreakrule) {
                                long id = dynamicObject.getLong("fbasedataid_id");
                                // Ids are matched with surrounding double quotes, so id 12 matches
                                // "\"12\"" but not "\"123\"". A single predicted item found in the
                                // recorded breakrule text counts as a hit.
                                if (approvalRes.getString("breakrule").contains("\"" + id + "\"")) {
                                    breakRulePredictRes = "1";
                                    break;
                                }
                            }
                            approvalRes.set("breakrulepredictresult", breakRulePredictRes);
                        } else {
                            // When there is no predicted credit deduction item, the breakrule
                            // prediction counts as a hit.
                            approvalRes.set("breakrulepredictresult", "1");
                        }
                    } else if ("0".equals(approvalRes.getString("realpass"))) {
                        // For a rejected task, only predictpass "0" counts as a hit. The
                        // withdrawal and operation flags are computed only in this branch.
                        approvalRes.set("realpredictresult", "0".equals(approvalRes.getString("predictpass")) ? "1" : "0");

                        // 批退原因预测依赖于预测结果为不通过的任务，如果批退原因realwithdrawal和预测的新数据newrealwithdrawal匹配则认为预测命中，否则未命中
                        DynamicObjectCollection newrealwithdrawal = approvalRes.getDynamicObjectCollection("newrealwithdrawal");
                        // 如果有预测的批退原因
                        if (!newrealwithdrawal.isEmpty()) {
                            String withdrawalPredictRes = "0";
                            for (DynamicObject dynamicObject : newrealwithdrawal) {
                                long id = dynamicObject.getLong("fbasedataid_id");
                                // This uses the same quoted-id containment test as breakrule, here
                                // checked against the withdrawal text.
                                if (approvalRes.getString("withdrawal").contains("\"" + id + "\"")) {
                                    withdrawalPredictRes = "1";
                                    break;
                                }
                            }
                            approvalRes.set("withdrawalpredictresult", withdrawalPredictRes);
                        } else {
                            approvalRes.set("withdrawalpredictresult", "1");
                        }

                        // 操作类型预测依赖于预测结果为不通过的任务，如果选项实际值realoperation和预测的推荐值operation匹配则命中，否则未命中
                        String operation = approvalRes.getString("realoperation");
                        // 无审批动作或者有审批动作但是预测的推荐选项值包含实际选项值
                        if (StringUtils.isBlank(operation) || approvalRes.getString("operation").contains("\"" + operation + "\"")) {
                            // A blank real operation counts as a hit. Otherwise the real operation
                            // value, wrapped in double quotes, must appear in the recommended
                            // operation text.
                            approvalRes.set("operationpredictresult", "1");
                        } else {
                            approvalRes.set("operationpredictresult", "0");
                        }
                    }

                    // A row with a realpass other than "1" or "0" still gets its bill number and
                    // subject and is saved without any hit flags.
                    toBeUpdated.add(approvalRes);
                }
            } catch (Exception e) {
                // An exception on one row shows a tip and leaves that row out of the update, while
                // the remaining rows continue.
                this.getView().showTipNotification(String.format("Error on sync approval data, %s", e.getMessage()));
            }
        }

        // 保存、更新任务审核数据
        SaveServiceHelper.update(toBeUpdated.toArray(new DynamicObject[0]));
        // 提示用户已完成
        this.getView().showSuccessNotification(String.format("%s rows have been synchronized.", toBeUpdated.size()));
    }

    /**
     * 获取最新的训练模型信息
     */
    private List<Long> getLastTrainModIds() {
        // Each number is wrapped in single quotes so that the join below forms a SQL IN list of
        // string literals.
        List<String> modelNumber = Arrays.asList("'" + AlgriModelNameEnum.UNPASS.getNumber() + "'",
                "'" + AlgriModelNameEnum.WITHDRAWAL.getNumber() + "'",
                "'" + AlgriModelNameEnum.BREAKRULE.getNumber() + "'",
                "'" + AlgriModelNameEnum.OPERATION.getNumber() + "'");

        //获取每个模型最新的一次训练
        List<Long> ids = new ArrayList<>(4);
        // The highest fid for each fnumber is taken as that model's latest training, so the list
        // holds at most four ids.
        String sql = "select max(fid) as mid,fnumber from t_tk_approve_algorithm where fnumber in ("
                + StringUtils.join(modelNumber.toArray(new String[0]), ",") + ") group by fnumber";
        // The try-with-resources statement closes the DataSet after iteration, including when a
        // row read throws.
        try (DataSet dt = DB.queryDataSet(this.getClass().getName(), DBRoute.of("ssc"), sql)) {
            for (Row row : dt) {
                ids.add(row.getLong("mid"));
            }

        }

        return ids;
    }

}

/*
 * A form plugin that works as a manual test bench for task service calls. Each registered button
 * reads inputs from the form model and builds a request map. It writes that map as JSON into the
 * "request" field, calls the "ssc"/"task" service (or AITaskDisHelper), and writes the serialized
 * result into "response". Every handler overwrites the same two fields, so they always show the
 * last call made. The batch handlers split comma-separated IDs into one map per ID under "list",
 * e.g. "101,102" gives two entries.
 */
package kd.ssc.task.approveRebuild;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.task.business.task.AITaskDisHelper;

/**
 * 任务相关的接口测试
 */
public class TaskMicroserviceTest extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only keys registered here reach click, so a new button needs both its key here and a
        // branch in click.
        this.addClickListeners("btncomplete", "btnquery",
                "btndelete","btnterminate",
                "btnmodifypriority","btnaitaskdis","btnimage");
    }

    /**
     * in control click event
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The event source is cast to Control and its key picks the handler; a key with no
        // matching branch does nothing.
        Control control = (Control) evt.getSource();
        String fieldKey = control.getKey();
        if("btncomplete".equals(fieldKey)){
            btncomplete();
        }else if("btnquery".equals(fieldKey)){
            btnquery();
        }else if("btndelete".equals(fieldKey)){
            btndelete();
        }else if("btnterminate".equals(fieldKey)){
            btnterminate();
        }else if("btnmodifypriority".equals(fieldKey)){
            btnModifyPriority();
        }else if ("btnaitaskdis".equals(fieldKey)) {
            btnAiTaskDis();
        }else if ("btnimage".equals(fieldKey)) {
            btnImage();
        }
    }

    /**
     * Only delegates to the base class; toolbar items trigger no service call from this plugin.
     */
    @Override

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }


    /**
     * 将所选任务处理完结
     */
    private void btncomplete(){

        //判断前台输入的taskid是否为空
        IDataModel model = this.getModel();
        // Expects comma-separated task IDs such as "101,102"; an empty or null value skips the
        // call and shows a tip instead.
        String taskIdStr = (String)model.getValue("taskidstr");
        if (StringUtils.isNotEmpty(taskIdStr)){
            // Each piece must be plain digits with no spaces, since Long.valueOf throws on
            // anything else and the method stops before "request" is written.
            String[] split = taskIdStr.split(",");
            //request json
            Map<String,Object> paramMap = new HashMap<>(8);
            List<Map<String,Object>> batchList = new ArrayList<>(split.length);
            for (String taskId: split){
                Map<String,Object> itemParamMap = new HashMap<>(8);
                itemParamMap.put("taskId",Long.valueOf(taskId));
                //currentPersonId 取当前用户
                long currUserId = RequestContext.get().getCurrUserId();
                itemParamMap.put("currentPersonId",currUserId);
                //operatorId 可选
                DynamicObject operatorDo = (DynamicObject) model.getValue("operatorid");
                // The operator is optional; when none is chosen the operatorId key is left out
                // entirely, so the request JSON shows no operatorId rather than null.
                if(operatorDo != null) {
                    Long operatorId = operatorDo.getLong("id");
                    itemParamMap.put("operatorId",operatorId);
                }
                //最终转换后的列表
                batchList.add(itemParamMap);
            }
            paramMap.put("list",batchList);
            // The request is written before the service call, so the field shows what was sent
            // even if the call throws and "response" is never updated.
            model.setValue("request", JSON.toJSONString(paramMap, SerializerFeature.WriteMapNullValue));
            //调用接口
            Map<String, Object> resultMap = (Map<String, Object>)DispatchServiceHelper.invokeBizService("ssc","task","ITaskService","taskApproveByComplete",new Object[]{paramMap});
            //写入结果
            model.setValue("response", JSON.toJSONString(resultMap, SerializerFeature.WriteMapNullValue));
        }else{
            // Shown when taskidstr is empty; nothing is sent and the request and response fields
            // keep their previous contents.
            getView().showTipNotification(ResManager.loadKDString("任务ID为空。", "TaskMicroserviceTest_0", "ssc-task-formplugin"));
        }
    }

    /**
     * 根据单据id查询任务数据
     */
    private void btnquery(){

        //判断前台输入的billid是否为空
        IDataModel model = this.getModel();
        String billIdStr = (String)model.getValue("billidstr");
        // The entity number is read once and copied into every entry; if it is blank each entry
        // carries null, which WriteMapNullValue keeps visible as "entityNumber":null.
        String entityNumber = (String)model.getValue("entitynumber");
        if (StringUtils.isNotEmpty(billIdStr)){
            // "5,6" with entity number E gives two entries, {billId:5, entityNumber:E} and
            // {billId:6, entityNumber:E}.
            String[] split = billIdStr.split(",");
            //request json
            Map<String,Object> paramMap = new HashMap<>(8);
            List<Map<String,Object>> batchList = new ArrayList<>(split.length);
            for (String billId: split){
                Map<String,Object> itemParamMap = new HashMap<>(8);
                itemParamMap.put("billId",Long.valueOf(billId));
                itemParamMap.put("entityNumber",entityNumber);
                //最终转换后的列表
                batchList.add(itemParamMap);
            }
            paramMap.put("list",batchList);
            model.setValue("request", JSON.toJSONString(paramMap, SerializerFeature.WriteMapNullValue));
            //调用接口
            Map<String, Object> resultMap = (Map<String, Object>)DispatchServiceHelper.invokeBizService("ssc","task","ITaskService","taskQueryByBillId",new Object[]{paramMap});
            //写入结果
            model.setValue("response", JSON.toJSONString(resultMap, SerializerFeature.WriteMapNullValue));
        }else{
            getView().showTipNotification(ResManager.loadKDString("单据ID为空。", "TaskMicroserviceTest_1", "ssc-task-formplugin"));
        }
    }

    /**
     * 删除所选任务
     */
    private void btndelete(){

        //判断前台输入的taskid是否为空
        IDataModel model = this.getModel();
        // Reads its own field taskidstr1, so the complete, delete and terminate tests keep
        // separate inputs; delete sends no operatorId.
        String taskIdStr = (String)model.getValue("taskidstr1");
        if (StringUtils.isNotEmpty(taskIdStr)){
            String[] split = taskIdStr.split(",");
            //request json
            Map<String,Object> paramMap = new HashMap<>(8);
            List<Map<String,Object>> batchList = new ArrayList<>(split.length);
            for (String taskId: split){
                Map<String,Object> itemParamMap = new HashMap<>(8);
                itemParamMap.put("taskId",Long.valueOf(taskId));
                //currentPersonId 取当前用户
                long currUserId = RequestContext.get().getCurrUserId();
                itemParamMap.put("currentPersonId",currUserId);
                //最终转换后的列表
                batchList.add(itemParamMap);
            }
            paramMap.put("list",batchList);
            model.setValue("request", JSON.toJSONString(paramMap, SerializerFeature.WriteMapNullValue));
            //调用接口
            Map<String, Object> resultMap = (Map<String, Object>)DispatchServiceHelper.invokeBizService("ssc","task","ITaskService","taskDeleteByTaskId",new Object[]{paramMap});
            //写入结果
            model.setValue("response", JSON.toJSONString(resultMap, SerializerFeature.WriteMapNullValue));
        }else{
            getView().showTipNotification(ResManager.loadKDString("任务ID为空。", "TaskMicroserviceTest_0", "ssc-task-formplugin"));
        }
    }

    /**
     * 将所选任务处理终止
     */
    private void btnterminate(){

        //判断前台输入的taskid是否为空
        IDataModel model = this.getModel();
        // Reads taskidstr2 and, in the loop, operatorid2, separate from the fields used by
        // btncomplete, but builds the same per-task shape.
        String taskIdStr = (String)model.getValue("taskidstr2");
        if (StringUtils.isNotEmpty(taskIdStr)){
            String[] split = taskIdStr.split(",");
            //request json
            Map<String,Object> paramMap = new HashMap<>(8);
            List<Map<String,Object>> batchList = new ArrayList<>(split.length);
            for (String taskId: split){
                Map<String,Object> itemParamMap = new HashMap<>(8);
                itemParamMap.put("taskId",Long.valueOf(taskId));
                //currentPersonId 取当前用户
                long currUserId = RequestContext.get().getCurrUserId();
                itemParamMap.put("currentPersonId",currUserId);
                //operatorId 可选
                DynamicObject operatorDo = (DynamicObject) model.getValue("operatorid2");
                if(operatorDo != null) {
                    Long operatorId = operatorDo.getLong("id");
                    itemParamMap.put("operatorId",operatorId);
                }
                //最终转换后的列表
                batchList.add(itemParamMap);
            }
            paramMap.put("list",batchList);
            model.setValue("request", JSON.toJSONString(paramMap, SerializerFeature.WriteMapNullValue));
            //调用接口
            Map<String, Object> resultMap = (Map<String, Object>)DispatchServiceHelper.invokeBizService("ssc","task","ITaskService","taskApproveByTerminate",new Object[]{paramMap});
            //写入结果
            model.setValue("response", JSON.toJSONString(resultMap, SerializerFeature.WriteMapNullValue));
        }else{
            getView().showTipNotification(ResManager.loadKDString("任务ID为空。", "TaskMicroserviceTest_0", "ssc-task-formplugin"));
        }
    }

    /**
     * 调整优先级
     */
    private void btnModifyPriority(){
        Map<String,Object> paramMap = new HashMap<>(8);
        IDataModel model = this.getModel();
        //判断前台输入的taskid是否为空
        String taskIdStr = (String)model.getValue("taskidstr3");
        // There is no early return here: with an empty input taskIdList is simply absent and the
        // service is still called with the remaining keys.
        if (StringUtils.isNotEmpty(taskIdStr)){
            // A list such as "7,8" becomes one flat taskIdList [7, 8] rather than one map per task
            // as in the other handlers.
            String[] split = taskIdStr.split(",");
            // The 8 is only the initial capacity; any number of IDs is accepted.
            List<Long> taskIdList = new ArrayList<>(8);
            for (String str : split) {
                taskIdList.add(Long.valueOf(str));
            }
            paramMap.put("taskIdList", taskIdList);
        }
        //currentPersonId
        Long currUserId = RequestContext.get().getCurrUserId();
        paramMap.put("currentPersonId", currUserId);
        // targetLevelId
        DynamicObject targetLevelDo = (DynamicObject) model.getValue("targetlevelid");
        // Only added when a target level is chosen, so an empty selection omits targetLevelId from
        // the request.
        if(targetLevelDo != null) {
            Long targetLevelId = targetLevelDo.getLong("id");
            paramMap.put("targetLevelId",targetLevelId);
        }
        // adjustSource
        String adjustSource = (String) model.getValue("adjustsource");
        // Unlike targetLevelId, adjustSource is always put, so an empty value appears as
        // "adjustSource":null in the request JSON.
        paramMap.put("adjustSource", adjustSource);
        //写入请求参数
        model.setValue("request", JSON.toJSONString(paramMap, SerializerFeature.WriteMapNullValue));
        //调用接口
        Map<String, Object> resultMap = (Map<String, Object>)DispatchServiceHelper.invokeBizService("ssc","task","ITaskService","taskModifyPriority",new Object[]{paramMap});
        //写入结果
        model.setValue("response", JSON.toJSONString(resultMap, SerializerFeature.WriteMapNullValue));
    }

    /**
     *  ai自动分配
     */
    private void btnAiTaskDis(){
        String skillInput = (String) getModel().getValue("skill_input");
        if (StringUtils.isNotEmpty(skillInput)){
            // Input must be a JSON array of objects, e.g.
            // [{"userId":1,"dailyAuditLimit":20,"dailyInputRatio":0.5}]; invalid JSON throws
            // before "request" is written.
            JSONArray skillInputList = JSONObject.parseArray(skillInput);
            //request json
            Map<String,Object> paramMap = new HashMap<>(8);
            List<Map<String,Object>> auditDisInfoList = new ArrayList<>(8);
            for (Object item: skillInputList){
                // Each element is cast to JSONObject, so an array holding a number or string
                // throws ClassCastException.
                JSONObject dailyInput = (JSONObject)item;
                Map<String,Object> map = new HashMap<>(8);
                // The example element becomes {userId:1L, dailyAuditLimit:20, dailyInputRatio:0.5
                // as BigDecimal}; a missing key yields null for that field rather than an error.
                map.put("userId",dailyInput.getLong("userId"));
                map.put("dailyAuditLimit",dailyInput.getInteger("dailyAuditLimit"));
                map.put("dailyInputRatio",dailyInput.getBigDecimal("dailyInputRatio"));
                auditDisInfoList.add(map);
            }
            paramMap.put("auditDisInfoList",auditDisInfoList);
            getModel().setValue("request", JSON.toJSONString(paramMap, SerializerFeature.WriteMapNullValue));
            // The distribution is computed through AITaskDisHelper in this process, not through
            // DispatchServiceHelper, and its list result is written as JSON.
            List<Map<String, String>> dataList = AITaskDisHelper.queryAITaskDis(paramMap);
            getModel().setValue("response", JSON.toJSONString(dataList, SerializerFeature.WriteMapNullValue));
        }else{
            getView().showTipNotification(ResManager.loadKDString("技能输入为空。", "TaskMicroserviceTest_2", "ssc-task-formplugin"));
        }

    }

    /**
     * No input check: the method name and XML are passed exactly as typed, and a blank method name
     * still reaches invokeBizService.
     */
    private void btnImage(){
        IDataModel model = this.getModel();
        String imageMethod = (String)model.getValue("imagemethod");
        String inputxml = (String)model.getValue("inputxml");
        // The raw XML text goes into "request" as is, not wrapped in JSON like the other handlers.
        this.getModel().setValue("request", inputxml);
        Object result = DispatchServiceHelper.invokeBizService("ssc","task","ImageService",imageMethod,new Object[]{inputxml});
        // Whatever type the service returns is serialized as JSON, with null map values kept
        // visible.
        this.getModel().setValue("response", JSON.toJSONString(result, SerializerFeature.WriteMapNullValue));
    }

}

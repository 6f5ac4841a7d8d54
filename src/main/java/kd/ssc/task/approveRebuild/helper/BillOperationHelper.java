/*
 * Runs an operation on the source bill behind a task and turns a failed outcome into an approval
 * failure map. doBillOperationResult copies the request parameters into a string map. Only when
 * erpNumber is KDCC, in any letter case, does it call saveKDCCBillData, which resolves the
 * operation key and invokes it through the form service of the given app. tranServiceResultMap
 * then reads the returned operation result. A null return from this chain means either success or
 * that no operation was run; a non-null return is the failure map to hand back to the caller.
 */
package kd.ssc.task.approveRebuild.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.form.FormService;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.ssc.enums.approveRebuild.ApproveOriginEnum;
import kd.ssc.task.common.TaskApprevalUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 调用原单操作帮助类
 */
public class BillOperationHelper {

    private static final Log log = LogFactory.getLog(BillOperationHelper.class);


    public static Map<String, Object> doBillOperationResult(Map<String, Object> paramMap) {
        Map<String, String> map = new HashMap<>();
        map.put("origin", (String) paramMap.get("origin"));
        map.put("subPageId", (String) paramMap.get("subPageId"));
        map.put("appId", (String) paramMap.get("appId"));
        // billOpKey goes through toString, so a non-string key is accepted; origin, subPageId,
        // appId and ignoreWarn are cast and must already be strings.
        if (paramMap.get("billOpKey") != null) {
            map.put("billOpKey", paramMap.get("billOpKey").toString());
        }
        if (paramMap.containsKey("ignoreWarn")) {
            map.put("ignoreWarn", (String) paramMap.get("ignoreWarn"));
        }

        // billTypeId is passed on as taskBillId when the operation key is looked up.
        Long billTypeId = (Long) paramMap.get("billTypeId");
        Long taskTypeId = (Long) paramMap.get("taskTypeId");
        String operation = (String) paramMap.get("operation");
        String erpNumber = (String) paramMap.get("erpNumber");
        if ("KDCC".equalsIgnoreCase(erpNumber)) {
            Map<String, Object> billOpResultMap = saveKDCCBillData(map, billTypeId, taskTypeId, operation);
            Map<String, Object> failureResult = tranServiceResultMap(billOpResultMap);
            if (failureResult != null) {
                return failureResult;
            }
        }
        return null;
    }


    public static Map<String, Object> tranServiceResultMap(Map<String, Object> billOpResultMap) {
        // A missing or empty result map counts as no failure.
        if (billOpResultMap == null || billOpResultMap.size() == 0) {
            return null;
        }
        String opResultStr = (String) billOpResultMap.get("operationResult");
        // Only a non-empty serialized OperationResult can yield a failure. An unsuccessful result
        // is returned with code SSC_2005, the result object under billOpResult, and the raw
        // actionResult list, which may be null, under billActionResult.
        if (StringUtils.isNotEmpty(opResultStr)) {
            Object opResultObj = DataEntitySerializer.deSerializerFromString(opResultStr, OrmUtils.getDataEntityType(OperationResult.class));
            OperationResult opResult = (OperationResult) opResultObj;
            if (opResult != null && !opResult.isSuccess()) {
                String opResultMessage = opResult.getMessage();
                // An empty message is replaced by a localized default, which is also written back
                // onto the result so both carry the same text.
                if (StringUtils.isEmpty(opResultMessage)) {
                    opResultMessage = ResManager.loadKDString("调用源单操作失败。", "BillOperationHelper_1", "ssc-task-formplugin");
                    opResult.setMessage(opResultMessage);
                    log.info("BillOperationHelper.tranServiceResultMap(): {}, billOpResultMap = {}",
                            opResultMessage, JSONObject.toJSONString(billOpResultMap));
                }
                Map<String, Object> failureResult = TaskApproveFailureHelper.getFailureResult("SSC_2005", opResultMessage);
                failureResult.put("billOpResult", opResult);
                List<Object> actionResult = (List<Object>) billOpResultMap.get("actionResult");
                failureResult.put("billActionResult", actionResult);
                return failureResult;
            }
        }
        return null;
    }


    public static Map<String, Object> saveKDCCBillData(Map<String, String> map, Long taskBillId,
                                                       Long taskTypeId, String operation) {
        String origin = map.get("origin");
        // No origin, or the list origin, means no bill operation is run.
        if (origin == null || ApproveOriginEnum.LIST.getValue().equals(origin)) {
            return null;
        }
        String subPageId = map.get("subPageId");
        String appId = map.get("appId");
        if (StringUtils.isEmpty(subPageId) || StringUtils.isEmpty(appId)) {
            log.info("未读取到subPageId和appId参数，不执行原单操作");
            return null;
        }
        // An explicit billOpKey wins; otherwise the key comes from the approval configuration for
        // the bill, task type and operation.
        String operationKey = map.get("billOpKey");
        if (StringUtils.isEmpty(operationKey)) {
            operationKey = TaskApprevalUtil.getOriginBillOp(taskBillId, taskTypeId, operation, false);
            if (StringUtils.isEmpty(operationKey)) {
                log.info("未读取到审批操作配置，不执行原单操作");
                return null;
            }
        }

        log.info("读取到审批操作配置：" + operationKey);
        try {
            Map<String, String> variable = new HashMap<>(1);
            // The operation receives the permission flag set to true, the caller's ignore-warning
            // value when one is given, and both standard CA sign and verify switches set to true.
            variable.put("ishasright", String.valueOf(true));
            String ignoreWarn = map.get("ignoreWarn");
            if (StringUtils.isNotEmpty(ignoreWarn)) {
                variable.put("ignorewarn", ignoreWarn);
            }
            variable.put("cancle_standard_caSign", String.valueOf(true));
            variable.put("cancle_standard_caVerify", String.valueOf(true));
            // Calls invokeOperationFromService on the app's FormService with the page id,
            // operation key and variables; the map it returns is passed back unchanged for
            // tranServiceResultMap to read.
            Map<String, Object> billOpResultMap = (Map<String, Object>) DispatchServiceHelper.invokeBOSService(appId,
                    FormService.class.getSimpleName(), "invokeOperationFromService", new Object[]{subPageId, operationKey, variable});
            return billOpResultMap;
        } catch (Exception e) {
            // Any failure of the call is logged with its cause and reaches the caller only as a
            // localized KDBizException message.
            log.error("Error on invoking \"{}\" operation", operationKey, e);
            throw new KDBizException(ResManager.loadKDString("审批调用操作报错，请检查业务单据配置。", "TaskApprevalUtil_16", "ssc-task-formplugin"));
        }
    }

}

/*
 * Prepares and runs digital-signature checks and client-side signing for a batch of approval
 * tasks. collectionData reads the signature flags for the first task's bill type and task type,
 * then fills a SignInfoForBatch with mappings from bill id to bill number and from bill id to task
 * id. verifySignsForBatch checks existing signatures and drops bills that fail. signForBatch sends
 * a client sign command for the remaining bills, and both methods add messages to the same
 * failList. When the sign command succeeds, the batch state and failList are stored as JSON in the
 * view's page cache under the keys signInfoForBatch and failList.
 */
package kd.ssc.task.approveRebuild.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LoadingType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ca.SignScheme;
import kd.bos.entity.ca.VerifySignInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.VarcharProp;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.operate.SignOperateCallback;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.ca.SignCommandParam;
import kd.bos.servicehelper.ca.SignCommandResult;
import kd.bos.servicehelper.ca.SignServiceHelper;
import kd.ssc.task.approveRebuild.entity.SignInfoForBatch;
import kd.ssc.task.bill.TaskBillChildUtil;

/**
 * 【财务云】【工作任务】审批重构的数字签名
 * @className: SignServiceUtil
 */
public class SignServiceUtil {

    private static Log logger = LogFactory.getLog(SignServiceUtil.class);

    // 获取是否需要清除缓存的PIN码
    public static boolean getClearPin(SignScheme signScheme) {
        // Starts as true and becomes false only when an entry is a map whose ClearPin value is the
        // Boolean false.
        boolean clearPinStr = true;
        String signOperateStr = signScheme.getSignOperate();
        logger.info("ApprovalPluginUtil.doSignOperate sign signOperateStr: " + signOperateStr);
        // The sign operate setting is parsed as a JSON array; entries that are not maps, or whose
        // ClearPin is missing or not a Boolean, are skipped. Example:
        // [{"ClearPin":true},{"ClearPin":false}] gives false.
        List signOperateList = SerializationUtils.fromJsonString(signOperateStr, List.class);
        Object clearPinObj = null;
        Iterator iterator = signOperateList.iterator();
        while (true) {
            Object obj;
            do {
                do {
                    if (!iterator.hasNext()) {
                        return clearPinStr;
                    }
                    obj = iterator.next();
                } while (!(obj instanceof Map));
                clearPinObj = ((Map) obj).get("ClearPin");
            } while (!(clearPinObj instanceof Boolean));
            // The first false value stops the loop, so later entries are never read.
            if (!(Boolean) clearPinObj) {
                clearPinStr = false;
                break;
            }
        }
        return clearPinStr;
    }

    // 获取数字签名信息
    public static DynamicObjectCollection getSignDocs(String formId, List<Object> ids) {
        // The primary key type decides the conversion: ids become strings for a varchar key and
        // are otherwise parsed as longs. Example: "1001" becomes 1001L, while a non-numeric id
        // makes Long.parseLong throw NumberFormatException.
        if (isStringPk(formId)) {
            ids = (List) ids.stream().map((id) -> {
                return String.valueOf(id);
            }).collect(Collectors.toList());
        } else {
            ids = (List) ids.stream().map((id) -> {
                return Long.parseLong(id.toString());
            }).collect(Collectors.toList());
        }

        ORM orm = ORM.create();
        // Loads the full entity objects for the converted ids through ORM.
        return orm.getByIds(formId, ids);
    }

    // 判断String主键
    private static boolean isStringPk(String formId) {
        // Returns true only when the entity metadata's primary key property is a VarcharProp.
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        ISimpleProperty pkProp = type.getPrimaryKey();
        if (pkProp instanceof VarcharProp) {
            return true;
        }
        return false;
    }

    /**
     * 收集需要校验签名以及签名的任务
     * */
    public static SignInfoForBatch collectionData(IFormView view, List<Long> taskIds) {

        SignInfoForBatch signInfoForBatch = new SignInfoForBatch();

        TaskBillChildUtil taskBillChildUtil = new TaskBillChildUtil();
        // 查询获取业务数据
        QFilter filter = new QFilter("id", "=", taskIds.get(0));
        // The flags are read from the first task only and then applied to the whole batch, so
        // taskIds must not be empty, because get(0) throws on an empty list.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("task_task", "billtype, tasktypeid", new QFilter[]{filter});
        // queryOne looks up the task bill configuration by bill type id and task type id and
        // returns only the iscasign and isverifysign fields.
        DynamicObject taskBill = taskBillChildUtil.queryOne(obj.getDynamicObject("billtype").getLong("id"), obj.getDynamicObject("tasktypeid").getLong("id"), "iscasign,isverifysign");
        boolean verifySignSetting  = taskBill.getBoolean("isverifysign");
        boolean signSetting  = taskBill.getBoolean("iscasign");
        // 无需签名或校验签名直接进入下一环节
        if (!verifySignSetting && !signSetting) {
            logger.info("ApprovalPluginUtil.collectionData no sign or verifySign");
            // When neither flag is set, every task id goes to the no-sign list and no mappings are
            // built.
            signInfoForBatch.getNoSignTaskIds().addAll(taskIds);
            return signInfoForBatch;
        }

        // 获取业务单据主键ID并缓存
        DynamicObjectCollection collection =  QueryServiceHelper.query("task_task", " id,billid, billnumber", new QFilter[]{new QFilter("id", "in", taskIds)});
        String entityNumberStr;
        String billNo;
        String billId;
        Long taskId;
        // For each task row, the bill number is mapped from both the bill id and the task id. The
        // bill id is also mapped to the task id in the verify map, the sign map, or both,
        // following the two flags.
        for (DynamicObject dynamicObject : collection) {
            taskId = dynamicObject.getLong("id");
            billNo = dynamicObject.getString("billnumber");
            // The entity number always comes from the first task's bill type, so it is the same on
            // every pass and is stored only once.
            entityNumberStr = obj.getDynamicObject("billtype").getString("bindbill.number");
            if (null == signInfoForBatch.getEntityNumber()) {
                signInfoForBatch.setEntityNumber(entityNumberStr);
            }
            billId = dynamicObject.getString("billid");
            signInfoForBatch.putBusinessAndBillnoMapping(billId, billNo);
            signInfoForBatch.putTaskId2BillNo(taskId, billNo);
            if (verifySignSetting) {
                signInfoForBatch.putVerifySignTask(billId, taskId);
            }
            if (signSetting) {
                signInfoForBatch.putSignTask(billId, taskId);
            }
        }

        return signInfoForBatch;
    }

    /**
     * 任务的签名校验
     * */
    public static boolean verifySignsForBatch(SignInfoForBatch signInfoForBatch, List<String> failList) {
        // Returns true at once when no task needs its signature verified.
        if (!signInfoForBatch.isNeedVerifySignTask()) { // 无需校验签名的任务
            return true;
        }

        Map<String, Long> verifySignMapping = signInfoForBatch.getVerifySignTask();
        List<Object> billIds = verifySignMapping.keySet().stream().collect(Collectors.toList());
        logger.info("SignServiceUtil.verifySignsForBatch() entityNumber: " + signInfoForBatch.getEntityNumber() + ";billIds: " + billIds);
        // Verifies by bill id. Each bill that fails adds a message of the form “billno”message to
        // failList, and its task is removed from the batch.
        Map<Object, VerifySignInfo> verifyResult = SignServiceHelper.verifySignByIds(signInfoForBatch.getEntityNumber(), billIds);
        Iterator iterator = verifyResult.entrySet().iterator();
        String billId;
        while(iterator.hasNext()) {
            Map.Entry<Object, VerifySignInfo> entry = (Map.Entry) iterator.next();
            VerifySignInfo verifySignInfo = entry.getValue();
            logger.info("SignServiceUtil.verifySignsForBatch() verifySignInfo : " + verifySignInfo + ";verifySignInfo.isSuccess(): " + verifySignInfo.isSuccess());
            if (!verifySignInfo.isSuccess()) {
                billId = String.valueOf(entry.getKey());
                logger.info("SignServiceUtil.verifySignsForBatch() billId : " + billId);
                failList.add(String.format("“%s”%s",  signInfoForBatch.getBusinessAndBillnoMapping().get(billId), verifySignInfo.getMessage()));
                // 校验签名不通过直接从批量处理中移除
                signInfoForBatch.removeTask(billId);
            }
        }

        logger.info("SignServiceUtil.verifySignsForBatch() failList : " + failList);
        // Returns false whenever failList is non-empty, including entries it already held before
        // this call.
        if (!failList.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * 批量签名
     * */
    public static boolean signForBatch(SignInfoForBatch signInfoForBatch, SignScheme signScheme, SignOperateCallback signOperateCallback, List<String> failList, IFormView view) {

        // Returns true only when the client sign command succeeded; false covers both nothing to
        // sign and a failed signing.
        if (!signInfoForBatch.isNeedSignTask()) { // 无需签名的任务
            return false;
        }

        List<Object> billIds = signInfoForBatch.getSignTask().keySet().stream().collect(Collectors.toList());
        boolean clearPin = getClearPin(signScheme);
        logger.info("SignServiceUtil.signForBatch clearPin:" + clearPin);
        // The documents are loaded through getSignDocs, so the id types match the entity's primary
        // key.
        DynamicObjectCollection docs = getSignDocs(signInfoForBatch.getEntityNumber(), billIds);
        // The callback options must be set before the callback is passed into SignCommandParam.
        setSignOperateCallbackOption(signOperateCallback);
        logger.info("SignServiceUtil.signForBatch billIds:" + billIds);
        SignCommandParam signParam = new SignCommandParam(signInfoForBatch.getEntityNumber(), docs, signOperateCallback, clearPin, false);
        SignCommandResult signResult = SignServiceHelper.sendClientSignCommand(signParam);
        logger.info("SignServiceUtil.signForBatch signResult:" + signResult);

        // 返回的需要签名的单据ID
        List<Object> needPkIds = signResult.getNeedPkIds();
        logger.info("SignServiceUtil.signForBatch signResult needPkIds:" + needPkIds);
        // When no bill needs signing, the method returns false without changing the batch.
        if (null == needPkIds || needPkIds.isEmpty()) { // 无需签名
            return false;
        }

        // 无需签名的单据ID
        List<Object> notNeedPkIds = signResult.getNotNeedPkIds();
        logger.info("SignServiceUtil.signForBatch signResult notNeedPkIds:" + notNeedPkIds);
        String billId;
        // For each bill reported as not needing a signature, its task id is read from the sign map
        // and added to the no-sign list before removeTask is called for that bill.
        for (Object pkId : notNeedPkIds) {
            billId = String.valueOf(pkId);
            signInfoForBatch.getNoSignTaskIds().add(signInfoForBatch.getSignTask().get(billId));
            signInfoForBatch.removeTask(billId);
        }
        logger.info("SignServiceUtil.signForBatch signResult notNeedPkIds noSignTaskIds:" + signInfoForBatch.getNoSignTaskIds());

        // 返回的签名结果
        OperationResult opResult = signResult.getOperationResult();
        logger.info("SignServiceUtil.signForBatch opResult:" + opResult + ";opResult.isSuccess(): " + opResult.isSuccess());
        // On success, a loading indicator is shown and the updated batch and failList are written
        // to the page cache.
        if (opResult.isSuccess()) { // 签名成功
            showLoading(view,ResManager.loadKDString("批量添加数字签名中。", "SignServiceUtil_0", "ssc-task-formplugin", new Object[0]),true);
            Map<String, String> cacheMap = new HashMap();
            cacheMap.put("signInfoForBatch", SerializationUtils.toJsonString(signInfoForBatch));
            cacheMap.put("failList", SerializationUtils.toJsonString(failList));
            view.getPageCache().put(cacheMap);
            return true;
        }

        // 签名失败
        StringBuilder failMsg = null;
        // On failure, each bill that needed signing is removed from the batch and gets its own
        // failList entry that carries the single operation message.
        for (Object pkId : needPkIds) {
            billId = String.valueOf(pkId);
            signInfoForBatch.removeTask(billId);
            failMsg = new StringBuilder();
            failMsg.append("“").append(signInfoForBatch.getBusinessAndBillnoMapping().get(billId)).append("”").append(opResult.getMessage());
            failList.add(failMsg.toString());
        }
        logger.info("SignServiceUtil.signForBatch failList :" + failList);

        return false;
    }

    public static void setSignOperateCallbackOption(SignOperateCallback signOperateCallback) {
        // Builds a new OperateOption with the string flags isStrict false, signCallbackFlag true
        // and signFirstSave false, and replaces the callback's option with it.
        OperateOption options = OperateOption.create();
        options.setVariableValue("isStrict", "false");
        options.setVariableValue("signCallbackFlag", "true");
        options.setVariableValue("signFirstSave", "false");
        options.setVariableValue("isStrict", "false");
        signOperateCallback.setOption(options);
    }


    /**
     * 显示和关闭进度条
     *
     */
    public static void showLoading(IFormView view, String msg, boolean visible) {
        // Sends a setPageLoading client action holding the text, the default loading type, the
        // visibility and the page id; passing visible as false hides the indicator.
        HashMap<String, Object> paraMap = new HashMap(4);
        paraMap.put("text", msg);
        paraMap.put("type", LoadingType.Default.getType());
        paraMap.put("visible", visible);
        paraMap.put("pageId", view.getPageId());
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        proxy.addAction("setPageLoading", paraMap);
    }


}

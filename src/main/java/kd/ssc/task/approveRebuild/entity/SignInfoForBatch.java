/*
 * Tracks, for one batch approval, which tasks need a digital signature added and which need their
 * signature verified, each keyed by business bill id, plus the task ids that need neither. Callers
 * fill the maps with the put methods. They then use isNoSignTask and the two need checks to pick a
 * path, and call getTaskIds to collect every task id of the batch. When signing fails,
 * removeTaskForSignFailed turns each pending sign entry into a message through the bill-number
 * mapping and drops that bill from both maps. removeTask drops a single bill the same way but adds
 * no message.
 */
package kd.ssc.task.approveRebuild.entity;

import java.beans.Transient;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SignInfoForBatch implements Serializable {

    /**
     * Task ids that appear in neither signature map; getTaskIds puts them first in its result.
     */
    private List<Long> noSignTaskIds = new ArrayList<>();
    /**
     * 需要验证签名的任务id
     */
    private Map<String, Long> verifySignTask = new HashMap<>();
    /**
     * 需要增加签名的任务id
     */
    private Map<String, Long> signTask = new HashMap<>();
    /**
     * 业务id与单号映射
     */
    private Map<String, String> businessAndBillnoMapping = new HashMap<>();
    /**
     * Maps a task id to its bill number and is filled only through putTaskId2BillNo, since this
     * field has no setter.
     */
    private Map<Long, String> taskId2BillNo = new HashMap<>();
    /**
     * 实体编码
     */
    private String entityNumber;
    private static Log logger = LogFactory.getLog(SignInfoForBatch.class);

    public void putBusinessAndBillnoMapping(String billId, String billNo) {
        this.businessAndBillnoMapping.put(billId, billNo);
    }

    public void putVerifySignTask(String billId, Long taskId) {
        this.verifySignTask.put(billId, taskId);
    }

    public void putSignTask(String billId, Long taskId) {
        this.signTask.put(billId, taskId);
    }

    @Transient
    public boolean isNoSignTask() {
        // Looks only at the two signature maps, so a batch whose tasks are all in noSignTaskIds
        // counts as needing no signature.
        return !this.isNeedVerifySignTask() && !this.isNeedSignTask();
    }

    @Transient
    public boolean isNeedVerifySignTask() {
        if (null == verifySignTask
                || verifySignTask.isEmpty()) {
            return false;
        }

        return true;
    }

    @Transient
    public boolean isNeedSignTask() {
        if (null == signTask
                || signTask.isEmpty()) {
            return false;
        }

        return true;
    }

    /**
     * 从签名和验签任务中移除指定业务id的任务
     *
     * @param pkId 业务id
     */
    public void removeTask(Object pkId) {
        this.signTask.remove(pkId);
        logger.info("SignInfoForBatch.removeTask() signTask: " + signTask);
        this.verifySignTask.remove(pkId);
        logger.info("SignInfoForBatch.removeTask() verifySignTask: " + verifySignTask);
    }

    @Transient
    public List<Long> getTaskIds() {

        // A set, so a task id present in both the verify and sign maps is counted once; ids
        // repeated between this set and noSignTaskIds are not merged.
        Set<Long> collection = new HashSet<>();

        if (this.isNeedVerifySignTask()) {
            collection.addAll(this.verifySignTask.values());
            logger.info("SignInfoForBatch.getTaskIds() verifyCollection: " + collection);
        }
        if (this.isNeedSignTask()) {
            collection.addAll(this.signTask.values());
            logger.info("SignInfoForBatch.getTaskIds() signCollection: " + collection);
        }
        logger.info("SignInfoForBatch.getTaskIds() noSignTaskIds: " + noSignTaskIds);
        // When neither map has entries, the field's own list is returned, so any change the caller
        // makes to it changes this object.
        if (collection.isEmpty()) {
            return noSignTaskIds;
        }

        // A new list each call, so noSignTaskIds itself is left as it was.
        List<Long> taskIds = new ArrayList<>(this.noSignTaskIds);
        // Example: noSignTaskIds [3], verify {b1:1} and sign {b2:1, b3:2} give [3] followed by 1
        // and 2 in hash-set order.
        taskIds.addAll(collection);
        logger.info("SignInfoForBatch.getTaskIds() noSignTaskIds final: " + taskIds);
        return taskIds;
    }

    public List<Long> getNoSignTaskIds() {
        return noSignTaskIds;
    }

    public void setNoSignTaskIds(List<Long> noSignTaskIds) {
        this.noSignTaskIds = noSignTaskIds;
    }

    public Map<String, Long> getVerifySignTask() {
        return verifySignTask;
    }

    public void setVerifySignTask(Map<String, Long> verifySignTask) {
        this.verifySignTask = verifySignTask;
    }

    public Map<String, Long> getSignTask() {
        return signTask;
    }

    public void setSignTask(Map<String, Long> signTask) {
        this.signTask = signTask;
    }

    public Map<String, String> getBusinessAndBillnoMapping() {
        return businessAndBillnoMapping;
    }

    public void setBusinessAndBillnoMapping(Map<String, String> businessAndBillnoMapping) {
        this.businessAndBillnoMapping = businessAndBillnoMapping;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * failList must be non-null and accept additions, since one message is appended for each bill
     * in signTask.
     */
    public void removeTaskForSignFailed(List<String> failList) {

        // %1$s is filled with the bill number from businessAndBillnoMapping; a bill with no
        // mapping is formatted as null.
        String formatErrMsg = ResManager.loadKDString("“%1$s”添加数字签名失败。", "SignInfoForBatch_0", "ssc-task-formplugin");

        Set<String> signSet = this.signTask.keySet();
        logger.info("SignInfoForBatch.removeTaskForSignFailed() signSet: " + signSet);
        Iterator<Entry<String, Long>> iter = this.signTask.entrySet().iterator();
        // Example: signTask {b1:10}, verifySignTask {b1:10, b2:11}, with b1 mapped to BX-1:
        // failList gains the message for BX-1, verifySignTask keeps only b2, and signTask ends
        // empty.
        while (iter.hasNext()) {
            Entry<String, Long> entry = iter.next();
            String billId = entry.getKey();
            logger.info("SignInfoForBatch.removeTaskForSignFailed() signSet for billId: " + billId);
            this.verifySignTask.remove(billId);
            failList.add(String.format(formatErrMsg, this.businessAndBillnoMapping.get(billId)));
        }

        logger.info("SignInfoForBatch.removeTaskForSignFailed() verifySignTask: " + verifySignTask + ";failList: " + failList);

        // Entries are not removed through the iterator; the map is cleared in one step after the
        // loop, so the iteration is not disturbed.
        this.signTask.clear();
        logger.info("SignInfoForBatch.removeTaskForSignFailed(List<String>) signSet: " + this.signTask);
    }

    public Map<Long, String> getTaskId2BillNo() {
        return taskId2BillNo;
    }

    public void putTaskId2BillNo(Long taskId, String billNo) {
        this.taskId2BillNo.put(taskId, billNo);
    }
}

/*
 * Holds everything one distribution run needs for a single shared service centre: the ordered
 * rules, the quality-sample task ids, earlier handlers of the bills, robot user groups, workload
 * and app parameters, plus the task, rule and user group being handled at the moment. The
 * construct util builds the all-centre data once in a base context, and copy() hands that data to
 * each centre's context, which then gets its own rules, robot groups and workload. The four
 * per-task fields at the bottom change as matching moves from task to task and are never carried
 * over by copy().
 */
package kd.ssc.task.disRebuild.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;
import kd.ssc.task.dis.ApplyCreditLevel;
import kd.ssc.task.dis.BillCusFilter;
import kd.ssc.task.dis.BillNumPersonPOJO;
import kd.ssc.task.dis.CusDisrulePojo;
import kd.ssc.task.service.distask.WorkLoadService;

/**
 * 分配上下文：一次分配（一个共享中心）用到的规则、用户组、负载、历史处理人等数据，以及当前分配的任务、规则和用户组
 */
public class DisRequestCtx {
    /**
     * Set per context by the construct util, so copies made for different centres each carry their
     * own centre id.
     */
    private long sscid;
    private DisTypeEnum disType;
    /**
     * Stays 0 unless a construction sets it, as the ask-task path does with the requesting user.
     */
    private long userId;
    /** 规则id -> 规则，按规则顺序 */
    private Map<Long, CusDisrulePojo> ruleInfos = new LinkedHashMap<>();
    /**
     * Ids of tasks whose quality sample library id is above 0, gathered across all tasks passed to
     * the base construction.
     */
    private Set<Long> qualityTaskIds = new HashSet<>();
    /**
     * Earlier handlers of the tasks' bills, most recently completed first, so the first matching
     * entry is the latest handler.
     */
    private List<BillNumPersonPOJO> returnMatchRulePojos = new ArrayList<>();
    private Map<Long, DynamicObject> robertGroupMap;
    private WorkLoadService workload;
    /**
     * Created with the context and without a setter, so every copy of a context shares this same
     * instance.
     */
    private ApplyCreditLevel applyCreditLevel = new ApplyCreditLevel();
    private BillCusFilter sourceBillMatch = new BillCusFilter();
    /**
     * Filled by the base construction with "robotsdistrionduty" as a Boolean.
     */
    private Map<String, Object> appParameterMap = new HashMap<>();

    /**
     * Per-task state for the task being matched now; copy() leaves these fields at 0 or null in
     * the new context.
     */
    private long disTaskId;
    private DynamicObject disTask;
    private long currentRuleId;
    private long usergroupId;

    /** A context for one shared service centre that shares this one's data prepared for all centres. */
    public DisRequestCtx copy() {
        // Shares references rather than copying contents, so adding to a shared collection through
        // one centre's context is seen by every other context made from the same base.
        DisRequestCtx ctx = new DisRequestCtx();
        ctx.sscid = sscid;
        ctx.disType = disType;
        ctx.userId = userId;
        // Safe to share because fillSscData replaces ruleInfos with a new map through the setter
        // instead of filling this one.
        ctx.ruleInfos = ruleInfos;
        ctx.qualityTaskIds = qualityTaskIds;
        ctx.returnMatchRulePojos = returnMatchRulePojos;
        ctx.robertGroupMap = robertGroupMap;
        ctx.workload = workload;
        ctx.applyCreditLevel = applyCreditLevel;
        ctx.sourceBillMatch = sourceBillMatch;
        // disTaskId, disTask, currentRuleId and usergroupId are deliberately left out, so a new
        // centre context starts with no current task.
        ctx.appParameterMap = appParameterMap;
        return ctx;
    }

    public long getSscid() {
        return sscid;
    }

    public void setSscid(long sscid) {
        this.sscid = sscid;
    }

    public DisTypeEnum getDisType() {
        return disType;
    }

    public void setDisType(DisTypeEnum disType) {
        this.disType = disType;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public Map<Long, CusDisrulePojo> getRuleInfos() {
        return ruleInfos;
    }

    public void setRuleInfos(Map<Long, CusDisrulePojo> ruleInfos) {
        this.ruleInfos = ruleInfos;
    }

    public Set<Long> getQualityTaskIds() {
        return qualityTaskIds;
    }

    public void setQualityTaskIds(Set<Long> qualityTaskIds) {
        this.qualityTaskIds = qualityTaskIds;
    }

    public List<BillNumPersonPOJO> getReturnMatchRulePojos() {
        return returnMatchRulePojos;
    }

    public void setReturnMatchRulePojos(List<BillNumPersonPOJO> returnMatchRulePojos) {
        this.returnMatchRulePojos = returnMatchRulePojos;
    }

    public Map<Long, DynamicObject> getRobertGroupMap() {
        return robertGroupMap;
    }

    public void setRobertGroupMap(Map<Long, DynamicObject> robertGroupMap) {
        this.robertGroupMap = robertGroupMap;
    }

    public WorkLoadService getWorkload() {
        return workload;
    }

    public void setWorkload(WorkLoadService workload) {
        this.workload = workload;
    }

    public ApplyCreditLevel getApplyCreditLevel() {
        return applyCreditLevel;
    }

    public BillCusFilter getSourceBillMatch() {
        return sourceBillMatch;
    }

    public Map<String, Object> getAppParameterMap() {
        return appParameterMap;
    }

    public void setAppParameterMap(Map<String, Object> appParameterMap) {
        this.appParameterMap = appParameterMap;
    }

    public long getDisTaskId() {
        return disTaskId;
    }

    public void setDisTaskId(long disTaskId) {
        this.disTaskId = disTaskId;
    }

    public DynamicObject getDisTask() {
        return disTask;
    }

    public void setDisTask(DynamicObject disTask) {
        this.disTask = disTask;
    }

    public long getCurrentRuleId() {
        return currentRuleId;
    }

    public void setCurrentRuleId(long currentRuleId) {
        this.currentRuleId = currentRuleId;
    }

    public long getUsergroupId() {
        return usergroupId;
    }

    public void setUsergroupId(long usergroupId) {
        this.usergroupId = usergroupId;
    }
}

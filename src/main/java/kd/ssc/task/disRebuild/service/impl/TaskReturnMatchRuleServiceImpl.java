/*
 * Routes a task that comes back into sharing to the person who handled the same bill and task type
 * before. match reads the return history, the workload service and the task from the request
 * context. getSamebillIdPerson then picks the first history entry that passes the redistribution
 * and workload checks for the current distribution type. When the task parameter
 * taskReturnMatchByDisRule is "true", a distribution rule for that person must also cover the
 * task's bill type, credit level, custom filter and org. On success the result carries the rule
 * id, group and person, and -1 is used as the rule id when rule matching is off.
 */
package kd.ssc.task.disRebuild.service.impl;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;
import kd.ssc.config.TaskParamHelper;
import kd.ssc.task.dis.ApplyCreditLevel;
import kd.ssc.task.dis.BillCusFilter;
import kd.ssc.task.dis.BillNumPersonPOJO;
import kd.ssc.task.dis.BillTypeCusFilterPojo;
import kd.ssc.task.dis.CusDisrulePojo;
import kd.ssc.task.dis.OrgSetUserGroupPojo;
import kd.ssc.task.disRebuild.pojo.DisRequestCtx;
import kd.ssc.task.disRebuild.service.MatchRuleResult;
import kd.ssc.task.disRebuild.service.MatchRuleService;
import kd.ssc.task.disRebuild.util.DisRequestCtxConstructUtil;
import kd.ssc.task.disRebuild.util.RobertUserGroupUtil;
import kd.ssc.task.service.distask.WorkLoadService;

public class TaskReturnMatchRuleServiceImpl implements MatchRuleService {


    private static final Log log = LogFactory.getLog(TaskReturnMatchRuleServiceImpl.class);

    /**
     * Request context read by every method here; it must be set through setRequestCtx before
     * match.
     */
    private DisRequestCtx ctx;

    @Override
    public MatchRuleResult match(long taskId, MatchRuleResult result) {

        result.setSuccess(false);
        //1.获取变量
        long sscid = getRequestCtx().getSscid();
        assert (sscid != 0L);
        List<BillNumPersonPOJO> returnPersonList = getRequestCtx().getReturnMatchRulePojos();
        assert (returnPersonList != null);
        WorkLoadService workLoad = getRequestCtx().getWorkload();
        assert (workLoad != null);

        DynamicObject task = getRequestCtx().getDisTask();
        // The assert expects the task to have no quality sample library, so quality tasks are not
        // meant to take this path.
        assert (task != null && task.getLong("qualitysamplelibrary.id") == 0L);

        long taskTypeId = task.getLong("tasktypeid.id");
        String billId = task.getString("billid");
        String billNumber = task.getString("billnumber");

        assert (taskTypeId != 0L && !StringUtils.isEmpty(billId));

        //2.判断同一个单据分给同一个人
        Map.Entry<Long, Long> personAndGroup = getSamebillIdPerson(returnPersonList, workLoad, sscid, billId, billNumber,taskTypeId);

        long group = personAndGroup.getKey();
        long person = personAndGroup.getValue();

        // A group of -1 means no history entry was accepted, so the method fails here without any
        // rule matching.
        if (group == -1L) {       //不存在同一个人同一个单据
            result.setSuccess(false);
            return result;
        }

        //3.根据规则匹配
        long matchRuleId = -1;
        // Only the exact string "true" enables rule matching; a missing value or any other value
        // skips it.
        if("true".equals(TaskParamHelper.getTaskParamByName("taskReturnMatchByDisRule")))
        {
        ApplyCreditLevel applyCreditLevel = getRequestCtx().getApplyCreditLevel();
        BillCusFilter billCusFilter = getRequestCtx().getSourceBillMatch();
        //查询规则
        QFilter taskTypeFilter = new QFilter("tasktype", "=", taskTypeId);
        // The rules are loaded for the original person and the task's task type, not for the
        // candidate group.
        List<CusDisrulePojo> cusDisRuleList = DisRequestCtxConstructUtil.getDisRules(sscid, person, taskTypeFilter);
        Map<String, Object> matchMap = taskReturnMatchByDisRule(task, cusDisRuleList, applyCreditLevel, billCusFilter, group);
        // taskReturnMatchByDisRule always puts matchResult, but puts matchRuleId only when that is
        // true, so the cast on the rule id is reached only when the key exists.
        boolean matchResult = (boolean) matchMap.get("matchResult");

        if (!matchResult) {
            result.setSuccess(false);
            return result;
        }
        matchRuleId = (long) matchMap.get("matchRuleId");

        }
        result.setSuccess(true);
        result.setMatchRuleId(matchRuleId);
        result.setMatchGroupId(group);
        result.setMatchPersonId(person);
        result.setMessage(ResManager.loadKDString("匹配成功：分配给原审核人审单。", "TaskReturnMatchRuleServiceImpl_0", "ssc-task-formplugin"));

        log.info("任务打回重新进共享优先分配给原处理人：group = {}, person = {} , matchRuleId= {}", group, person, matchRuleId);
        return result;
    }

    @Override
    public DisRequestCtx getRequestCtx() {
        return ctx;
    }

    @Override
    public void setRequestCtx(DisRequestCtx ctx) {
        this.ctx = ctx;
    }

    /**
     * 调整优先级：优先分配给单据原审核人
     * 检查业务单据是否处理过任务，若处理过则直接分配，跳过其他规则匹配
     * 分配组：共享组-->组负载，非共享组-->人负载
     */
    private Map.Entry<Long, Long> getSamebillIdPerson(List<BillNumPersonPOJO> returnPersonList, WorkLoadService workLoad, long sscId, String billId, String billNumber,long taskTypeId) {
        // Both values stay -1 unless an entry is accepted, which gives (-1, -1) as the "no match"
        // pair.
        long matchGroup = -1L;
        long matchPerson = -1L;
        //同样的单据，同一个任务只能分给同一个人
        for (BillNumPersonPOJO billNumPersonPOJO : returnPersonList) {
            if (Objects.equals(billNumPersonPOJO.getBillId(), billId) && taskTypeId == billNumPersonPOJO.getTaskTypeId()) {
                long group = billNumPersonPOJO.getUsergroup();
                long person = billNumPersonPOJO.getPerson();
                boolean isRobot = RobertUserGroupUtil.isRobort(sscId, group, person);
                DisTypeEnum disType = getRequestCtx().getDisType();
                // For AUTO_DIS, a robot handler goes through checkRedistribution, and a human
                // handler through checkRedistribution2Human. For NOPASS_DIS, robot handlers are
                // rejected outright. Any other distribution type never accepts an entry.
                if (disType == DisTypeEnum.AUTO_DIS) {
                    boolean checkRedistribution = false;
                    String autoProcessResult = billNumPersonPOJO.getAutoProcessResult();
                    if (isRobot) {
                        checkRedistribution = RobertUserGroupUtil.checkRedistribution(true, person, group, autoProcessResult);
                    } else {
                        //自动处理过的任务，仅当机器人组均未开启本节点重新分配时才分给人工处理人
                        checkRedistribution = this.checkRedistribution2Human(autoProcessResult);
                    }
                    //检查组负载（人负载）
                    boolean checkWorkLoad = checkWorkLoad(isRobot, group, person, workLoad, billNumber);
                    // The first entry that passes both checks wins; entries that fail are skipped
                    // and the loop goes on to later history records.
                    if (checkRedistribution && checkWorkLoad) {
                        matchGroup = group;
                        matchPerson = person;
                        return new AbstractMap.SimpleEntry<>(matchGroup, matchPerson);
                    }
                } else if (disType == DisTypeEnum.NOPASS_DIS) {
                    //原处理人为机器人组时不再分配给原处理人
                    boolean checkRedistribution = !isRobot;
                    //检查组负载（人负载）
                    boolean checkWorkLoad = checkWorkLoad(isRobot, group, person, workLoad, billNumber);
                    if (checkRedistribution && checkWorkLoad) {
                        matchGroup = group;
                        matchPerson = person;
                        return new AbstractMap.SimpleEntry<>(matchGroup, matchPerson);
                    }
                }
            }
        }
        return new AbstractMap.SimpleEntry<>(matchGroup, matchPerson);
    }


    /**
     * 检查组负载（人负载）
     *
     * @param isRobot      是否机器人组
     * @param group        分配处理人所在任务组
     * @param person       分配处理人
     * @param workLoad     自动处理人负载
     * @param billnumber   单据编号
     */
    private boolean checkWorkLoad(boolean isRobot, long group, long person, WorkLoadService workLoad, String billnumber) {

        //机器人组未开启按值班分配时，直接视为负载满足
        if (isRobot) {
            // A missing robotsdistrionduty key counts as off, which lets the robot group skip the
            // workload check.
            Map<String, Object> appParameterMap = getRequestCtx().getAppParameterMap();
            Boolean isRobotsDistriOnDuty = (Boolean) appParameterMap.getOrDefault("robotsdistrionduty", Boolean.FALSE);
            if (!isRobotsDistriOnDuty) {
                return true;
            }
        }
        //检查组负载（人负载）
        return workLoad.isPresent(person + "_" + group, billnumber);
    }

    /**
     * 自动处理过的任务，机器人组均未开启本节点重新分配时，才允许分配给人工处理人
     */
    private boolean checkRedistribution2Human(String autoProcessResult) {
        // Returns true when autoProcessResult is empty or there is no robot-group map. Otherwise
        // it returns false as soon as any robot group's redistributionnew contains "0" as a
        // substring.
        Map<Long, DynamicObject> robertGroupMap = ctx.getRobertGroupMap();
        if (!StringUtils.isEmpty(autoProcessResult) && robertGroupMap != null) {
            for (Map.Entry<Long, DynamicObject> entry : robertGroupMap.entrySet()) {
                DynamicObject robotGroup = entry.getValue();
                String redistributionNew = robotGroup.getString("redistributionnew");
                //openLocalNodeRedistribute存在开关打开，则不能分配给人
                boolean openLocalNodeRedistribute = (StringUtils.isNotEmpty(redistributionNew) && redistributionNew.contains("0"));
                if (openLocalNodeRedistribute) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * 根据规则进行排除，排除是否在范围内
     */
    private Map<String, Object> taskReturnMatchByDisRule(DynamicObject task, List<CusDisrulePojo> cusDisRuleList, ApplyCreditLevel applyCreditLevel, BillCusFilter billCusFilter, Long groupId) {
        // Scans the rules in list order and returns the first one that passes every check, as
        // {matchResult: true, matchRuleId}. A null or empty list, or no passing rule, gives only
        // {matchResult: false}.
        Map<String, Object> matchMap = new HashMap<>(8);
        if (CollectionUtils.isNotEmpty(cusDisRuleList)) {
            long sscid_task = task.getLong("sscid.id");
            long taskTypeId_task = task.getLong("tasktypeid.id");
            long billTypeId_task = task.getLong("billtype.id");

            for (CusDisrulePojo cusDisrulePojo : cusDisRuleList) {
                boolean matchResult = false;
                long ruleId = cusDisrulePojo.getId();
                long sscid = cusDisrulePojo.getSscId();
                long taskTypeId = cusDisrulePojo.getTaskTypeId();
                // A rule must share both the service centre and the task type with the task, or it
                // is skipped.
                if (sscid == sscid_task && taskTypeId == taskTypeId_task) {
                    List<BillTypeCusFilterPojo> billTypeCusFilterPojoList = cusDisrulePojo.getBillTypeCusFilterList();
                    List<OrgSetUserGroupPojo> orgSetUserGroupPojoList = cusDisrulePojo.getOrgSetUserGroupPojoList();
                    // A bill-type entry passes only when the bill type matches and both the
                    // credit-level and custom filters accept the task; the first such entry ends
                    // the scan.
                    for (BillTypeCusFilterPojo billTypeCusFilterPojo : billTypeCusFilterPojoList) {
                        if ((billTypeId_task == billTypeCusFilterPojo.getBillType())) {
                            if (applyCreditLevel.match(task, billTypeCusFilterPojo.getApplycreditleveljoson())) {
                                if (billCusFilter.match(task, billTypeCusFilterPojo.getFilterrulejson(), ruleId)) {
                                    matchResult = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (!matchResult) {
                        continue;
                    }
                    // The org check runs only after a bill-type entry has passed, and the rule's
                    // result then depends on it alone.
                    matchResult = groupMatchRule(task, orgSetUserGroupPojoList, groupId);
                } else {
                    continue;
                }
                if (matchResult) {
                    matchMap.put("matchResult", true);
                    matchMap.put("matchRuleId", ruleId);
                    return matchMap;
                } else {
                    continue;
                }
            }
        }
        matchMap.put("matchResult", false);
        return matchMap;
    }


    /**
     * 组织匹配
     */
    private boolean groupMatchRule(DynamicObject task, List<OrgSetUserGroupPojo> orgSetUserGroupPojoList, Long groupId) {
        // Returns true if any enabled entry whose org set holds the task org is of the same kind
        // as groupId, robot or not. The entry's own group does not have to equal groupId. For
        // example, a human original group matches an enabled entry for another human group in the
        // same org.
        long sscId = task.getLong("sscid.id");
        long taskOrg = task.getLong("orgid.id");

        boolean isRobot = RobertUserGroupUtil.isRobort(sscId, groupId.longValue());

        for (OrgSetUserGroupPojo curPojo : orgSetUserGroupPojoList) {
            if (curPojo.getOrgSet().contains(taskOrg) && curPojo.isEnable()) {
                long curPojoGroupId = curPojo.getGroup();
                boolean curIsRobot = RobertUserGroupUtil.isRobort(sscId, curPojoGroupId);
                if (isRobot == curIsRobot) {
                    return true;
                }
            }
        }
        return false;
    }
}

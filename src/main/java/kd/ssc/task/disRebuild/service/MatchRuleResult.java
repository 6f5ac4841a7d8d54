/*
 * Carries the outcome of matching one task against the distribution rules. A MatchRuleService
 * implementation fills it in: success, the chosen rule, group and person, a message, and a
 * per-rule, per-group detail JSON built through ResultBuildUtil.
 */
package kd.ssc.task.disRebuild.service;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * 规则匹配结果：是否成功、匹配的规则/用户组/处理人、说明和每个规则下用户组的匹配明细
 */
public class MatchRuleResult {
    private boolean success;
    /**
     * The ids stay 0 until a match sets them, so 0 here means nothing was chosen.
     */
    private long matchRuleId;
    private long matchGroupId;
    private long matchPersonId;
    private String message;
    /**
     * Nested as rule id, then group id, then that group's match detail; it always starts empty and
     * has no setter, so it is filled in place.
     */
    private JSONObject detail = new JSONObject();
    /**
     * Null until set, not an empty map, so readers must check it before iterating.
     */
    private Map<Long, List<Long>> matchedRuleAndGroups;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public long getMatchRuleId() {
        return matchRuleId;
    }

    public void setMatchRuleId(long matchRuleId) {
        this.matchRuleId = matchRuleId;
    }

    public long getMatchGroupId() {
        return matchGroupId;
    }

    public void setMatchGroupId(long matchGroupId) {
        this.matchGroupId = matchGroupId;
    }

    public long getMatchPersonId() {
        return matchPersonId;
    }

    public void setMatchPersonId(long matchPersonId) {
        this.matchPersonId = matchPersonId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public JSONObject getDetail() {
        return detail;
    }

    public Map<Long, List<Long>> getMatchedRuleAndGroups() {
        return matchedRuleAndGroups;
    }

    public void setMatchedRuleAndGroups(Map<Long, List<Long>> matchedRuleAndGroups) {
        this.matchedRuleAndGroups = matchedRuleAndGroups;
    }
}

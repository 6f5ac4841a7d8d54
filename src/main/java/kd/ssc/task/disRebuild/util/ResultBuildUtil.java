/*
 * Builds the two-level match detail that MatchRuleResult carries: rule id, then group id, then
 * that group's entry, created on first access so callers can fill it in directly.
 */
package kd.ssc.task.disRebuild.util;

import com.alibaba.fastjson.JSONObject;

/**
 * 匹配明细：detail按规则id、用户组id两层保存每个用户组的匹配结果
 */
public class ResultBuildUtil {

    /** The detail of a group under a rule ({"matched", "message"}), added empty when missing. */
    public static JSONObject getOrDefault_g_detail(JSONObject detail, long ruleId, long groupId) {
        // Keys are the ids as strings; for example rule 10 and group 20 give detail["10"]["20"].
        JSONObject ruleDetail = detail.getJSONObject(String.valueOf(ruleId));
        if (ruleDetail == null) {
            // The ordered JSONObject keeps rules and groups in the order they were first visited.
            ruleDetail = new JSONObject(true);
            detail.put(String.valueOf(ruleId), ruleDetail);
        }
        JSONObject groupDetail = ruleDetail.getJSONObject(String.valueOf(groupId));
        if (groupDetail == null) {
            groupDetail = new JSONObject(true);
            ruleDetail.put(String.valueOf(groupId), groupDetail);
        }
        return groupDetail;
    }
}

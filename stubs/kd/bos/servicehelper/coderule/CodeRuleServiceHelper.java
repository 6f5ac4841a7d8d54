// Stand-in of the host platform's API (kd.bos.*), not the host: code rules are rows of the host table
// bos_coderule (bizobjectid = the entity, enable = '1').
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CodeRuleServiceHelper {
    /**
     * Ignores data and orgId, which the platform uses to choose among an entity's rules.
     */
    public static CodeRuleInfo getCodeRule(String entity, DynamicObject data, String orgId) {
        DynamicObject rule = QueryServiceHelper.queryOne("bos_coderule", "id",
                new QFilter[] {new QFilter("bizobjectid", "=", entity), new QFilter("enable", "=", "1")});
        return rule == null ? null : new CodeRuleInfo(rule.get("id"), entity);
    }

    private static final java.util.Map<Object, Integer> ISSUED = new java.util.HashMap<>();

    /**
     * The next number of a code rule: the rule's number followed by a 3-digit sequence, counting on from the
     * entity's rows and the numbers already given out.
     */
    public static String getNumber(CodeRuleInfo rule, DynamicObject data) {
        if (rule == null) {
            return null;
        }
        DynamicObject r = QueryServiceHelper.queryOne("bos_coderule", "number", new QFilter[] {new QFilter("id", "=", rule.getId())});
        String prefix = r == null || r.getString("number") == null ? "" : r.getString("number");
        int rows = stub.Orm.ids(rule.getBizObjectId(), null, null).size();
        int next = Math.max(ISSUED.getOrDefault(rule.getId(), 0), rows) + 1;
        ISSUED.put(rule.getId(), next);
        return prefix + String.format("%03d", next);
    }
}

/*
 * Turns an allocation rule's filter JSON into ORM filters and checks, with an exists query,
 * whether the task's source bill satisfies them. match is the entry point the allocation engine
 * calls and logs the rule id on a mismatch. ApplyCreditLevel reuses matchOnBill for its own JSON.
 */
package kd.ssc.task.dis;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 分配规则的业务单据过滤条件：条件为空时匹配，否则按条件查询任务对应的业务单据
 */
public class BillCusFilter {
    private static final Log log = LogFactory.getLog(BillCusFilter.class);

    public boolean match(DynamicObject task, String filterJson, long ruleId) {
        boolean matched = matchOnBill(task, filterJson);
        if (!matched) {
            log.info("分配规则" + ruleId + "的单据条件不满足，任务：" + task.getPkValue());
        }
        return matched;
    }

    /** The bill of the task (bill type's bound form, row billid) meets every row of the filter JSON. */
    static boolean matchOnBill(DynamicObject task, String filterJson) {
        List<QFilter> filters = toFilters(filterJson);
        // No usable rows means no condition, so the rule applies without any query.
        if (filters.isEmpty()) {
            return true;
        }
        String billEntity = task.getString("billtype.bindbill");
        // There are conditions but no bound bill form to query, so the task does not match.
        if (StringUtils.isEmpty(billEntity)) {
            return false;
        }
        // Limits the query to the task's own bill, so exists answers only for that one record.
        filters.add(new QFilter("id", "=", task.get("billid")));
        return QueryServiceHelper.exists(billEntity, filters.toArray(new QFilter[0]));
    }

    /** {"filterRow":[{"fieldName":f,"compareType":cp,"value":[v|{"value":v}]}]} as filters. */
    static List<QFilter> toFilters(String filterJson) {
        List<QFilter> filters = new ArrayList<>();
        if (StringUtils.isBlank(filterJson)) {
            return filters;
        }
        // Text that is not a JSON object makes parseObject fail; a missing filterRow array counts
        // as no condition.
        JSONArray rows = JSON.parseObject(filterJson).getJSONArray("filterRow");
        if (rows == null) {
            return filters;
        }
        for (Object r : rows) {
            // Each row must be a JSON object, or the cast throws.
            JSONObject row = (JSONObject) r;
            List<Object> values = new ArrayList<>();
            Object value = row.get("value");
            // Array items may be bare values or {"value":v} objects, and both are flattened; for
            // example, [{"value":"A"},"B"] gives [A, B].
            if (value instanceof JSONArray) {
                for (Object v : (JSONArray) value) {
                    values.add(v instanceof JSONObject ? ((JSONObject) v).get("value") : v);
                }
            } else if (value != null) {
                values.add(value);
            }
            String cp = row.getString("compareType");
            // in and not in get the whole list; any other operator takes the first value, or null
            // when none was given, so compareType ">" with [{"value":100}] becomes field > 100.
            filters.add(new QFilter(row.getString("fieldName"), cp,
                    "in".equalsIgnoreCase(cp) || "not in".equalsIgnoreCase(cp) ? values : (values.isEmpty() ? null : values.get(0))));
        }
        return filters;
    }
}

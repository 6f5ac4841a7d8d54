/*
 * Fills the conditionshow column of the condition reference-query report. After each batch of rows
 * is processed, the distinct condition numbers are looked up in ssc_apply_condition in one query,
 * and each stored conditionjson_tag is rendered into filter text keyed by number.
 */
package kd.ssc.task.formplugin.condition;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.task.business.condition.ConditionFilterHelper;

/**
 * 功能: 条件引用查询 表单实现-取条件描述<br>
 */
public class ConditionRefQueryRptFormPlugin extends AbstractReportFormPlugin {

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        // A set keeps each number once, so rows that repeat a condition share one lookup.
        Set<String> numbers = new HashSet<>(rowData.size());
        rowData.forEach(v -> numbers.add(v.getString("number")));
        if (numbers.size() > 0) {
            this.setConditionShow(rowData, numbers);
        }
    }

    /**
     * 取条件描述
     *
     * @param dynObjs
     * @param numbers
     */
    private void setConditionShow(DynamicObjectCollection dynObjs, Set<String> numbers) {

        Map<String, String> numCondShowMap = new HashMap<>(numbers.size());
        // Lookup is by number, not id; if two conditions share a number, the later row read
        // replaces the earlier text in the map.
        QFilter numFil = new QFilter("number", "in", numbers);
        MainEntityType entityType = ConditionFilterHelper.buildConFieldEntityType();
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass() + "#setConditionshow()#1", "ssc_apply_condition",
                "id, number, conditionjson_tag", numFil.toArray(), null, numbers.size());) {
            for (Row row : ds) {
                String conditionJsonTag = row.getString("conditionjson_tag");
                if (StringUtils.isNotEmpty(conditionJsonTag)) {
                    FilterCondition filterCondition =
                            SerializationUtils.fromJsonString(conditionJsonTag, FilterCondition.class);
                    FilterBuilder filterBuilder = new FilterBuilder(entityType, filterCondition, false);
                    filterBuilder.buildFilter(false);
                    numCondShowMap.put(row.getString("number"), filterBuilder.getFilterString());
                }
            }
        }

        // Rows whose number has no match or no stored JSON get an empty string rather than null.
        dynObjs.forEach(v -> {
            String number = v.getString("number");
            v.set("conditionshow", numCondShowMap.get(number) == null ? "" : numCondShowMap.get(number));
        });
    }
}

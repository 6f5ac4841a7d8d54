/*
 * Extends the condition list so each page of rows gets a readable conditionshow column, fills that
 * column during export, and opens the reference-query report. The custom data provider loads a
 * page and adds conditionshow to the row type. setConditionShow then fetches conditionjson_tag for
 * the page's ids in one ssc_apply_condition query and renders each value into filter text. During
 * export, a blank conditionshow is filled from conditionjson when the exported rows carry that
 * property.
 */
package kd.ssc.task.formplugin.condition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.task.business.condition.ConditionFilterHelper;

/**
 * 功能: 条件引用-列表-实现<br>
 */
public class ConditionListPlugin extends AbstractListPlugin {

    private static final String CB_DISTRIBUTE_FORM_CLOSE = "distributeFormClose";

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {

        super.beforeCreateListDataProvider(args);

        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {

                DynamicObjectCollection dynObjs = super.getData(start, limit);
                // conditionshow is not a column returned by the list query, so it is added to the
                // row type before values can be set on it.
                dynObjs.getDynamicObjectType().addProperty(new DynamicSimpleProperty("conditionshow", String.class, null));
                List<Long> ids = new ArrayList<>();
                dynObjs.forEach(v -> ids.add((Long)v.getPkValue()));
                // An empty page is returned as is, with no query.
                if (ids.size() > 0) {
                    ConditionListPlugin.this.setConditionShow(dynObjs, ids);
                }
                return dynObjs;
            }
        });
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();

        // 参照查询
        if ("refquery".equals(operateKey)) {
            this.openCondRefQuery();
        }
    }

    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        DynamicObject[] queryValues = e.getQueryValues();
        if (queryValues.length > 0) {
            // The property check uses the first row's type and then applies to every row; rows
            // with an empty conditionshow take the conditionjson text instead.
            boolean containCondition = queryValues[0].getDataEntityType().getProperties().containsKey("conditionshow");
            if (containCondition) {
                for (DynamicObject data : queryValues) {
                    if (StringUtils.isEmpty(data.getString("conditionshow"))) {
                        data.set("conditionshow", data.getString("conditionjson"));
                    }

                }
            }
        }
    }

    /**
     * 打开【条件参照查询】表单
     */
    private void openCondRefQuery() {

        IFormView view = this.getView();
        ReportShowParameter para = new ReportShowParameter();
        para.setFormId("ssc_cond_refquery");
        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        // Marks the user as having the right to open the report before it is shown.
        para.setHasRight(true);
        view.showForm(para);
    }

    /**
     * 设置条件描述
     *
     * @param dynObjs
     * @param ids
     */
    private void setConditionShow(DynamicObjectCollection dynObjs, List<Long> ids) {

        // Maps each condition id to its rendered text; ids without stored JSON get no entry and
        // end up with an empty string.
        Map<Long, String> idCondShowMap = new HashMap<>(ids.size());
        QFilter idFil = new QFilter("id", "in", ids);
        MainEntityType entityType = ConditionFilterHelper.buildConFieldEntityType();
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass() + "#setConditionshow()#1", "ssc_apply_condition",
                "id, conditionjson_tag", idFil.toArray(), null, ids.size());) {
            for (Row row : ds) {
                String conditionJsonTag = row.getString(1);
                if (StringUtils.isNotEmpty(conditionJsonTag)) {
                    FilterCondition filterCondition =
                            SerializationUtils.fromJsonString(conditionJsonTag, FilterCondition.class);
                    FilterBuilder filterBuilder = new FilterBuilder(entityType, filterCondition, false);
                    filterBuilder.buildFilter(false);
                    idCondShowMap.put(row.getLong(0), filterBuilder.getFilterString());
                }
            }
        }

        // Every row on the page gets a value, e.g. for ids 101 and 102 where only 101 has JSON,
        // 101 gets its filter text and 102 gets "".
        dynObjs.forEach(v -> {
            Long id = (Long)v.getPkValue();
            v.set("conditionshow", idCondShowMap.get(id) == null ? "" : idCondShowMap.get(id));
        });
    }
}

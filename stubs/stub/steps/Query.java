// Part of the host stand-in, not the host: {"query": [[prop, compareType, value ({"date": d} for a date)], ...], "head": [[...]], "data":
// dataPluginClass, "columns": true} runs a report's query as the host does. On a report form plugin:
// the conditions join the form's query parameter, verifyQuery and beforeQuery run, then the data
// plugin (if named; or "dataSql", rows of a select standing for the report's data), created anew, queries and
// its rows pass processRowData. On a report data plugin: a new one of its class queries with the conditions. Prints the query parameter and the rows (and the report columns when asked).
package stub.steps;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import stub.Host;
import stub.Show;
import stub.Step;

public class Query implements Step {
    @Override
    public void run(Host host, JSONObject step) throws Exception {
        try {
            query(host, step);
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    private void query(Host host, JSONObject step) throws Throwable {
        AbstractReportFormPlugin form = host.target instanceof AbstractReportFormPlugin ? (AbstractReportFormPlugin) host.target : null;
        ReportQueryParam param = form != null ? form.getQueryParam() : new ReportQueryParam();
        add(param.getFilter().getFilterItems(), step.getJSONArray("query"));
        add(param.getFilter().getTableHeadFilterItems(), step.getJSONArray("head"));
        List<String> out = new ArrayList<>();
        AbstractReportListDataPlugin data = null;
        if (form != null) {
            if (!form.verifyQuery(param)) {
                out.add("query refused");
                print(host, out);
                return;
            }
            form.beforeQuery(param);
            if (step.containsKey("data")) {
                data = (AbstractReportListDataPlugin) Class.forName(step.getString("data")).getDeclaredConstructor().newInstance();
            }
        } else {
            // the host creates the report's data plugin anew for each query
            data = (AbstractReportListDataPlugin) host.target.getClass().getDeclaredConstructor().newInstance();
        }
        out.add("query " + param.getFilter());
        if (data != null || step.containsKey("dataSql")) {
            DataSet ds;
            if (data != null) {
                data.setQueryParam(param);
                ds = data.query(param, null);
            } else {
                stub.Store.Table t = stub.Store.select(step.getString("dataSql"));
                ds = new DataSet(t.names, t.rows);
            }
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType("report"), null);
            List<String> names = new ArrayList<>();
            if (ds != null) {
                for (String n : ds.getRowMeta().getFieldNames()) {
                    names.add(n);
                }
                for (Row r : ds) {
                    DynamicObject o = new DynamicObject(rows.getDynamicObjectType());
                    for (String n : names) {
                        o.set(n, r.get(n));
                    }
                    rows.add(o);
                }
            }
            if (form != null) {
                form.processRowData("reportlistap", rows, param);
            }
            out.add("rows " + (ds == null ? "null" : names));
            for (DynamicObject o : rows) {
                out.add("  " + Show.text(o));
            }
            if (data != null && step.getBooleanValue("columns")) {
                out.add("columns " + data.getColumns(new ArrayList<AbstractReportColumn>()));
            }
        }
        print(host, out);
    }

    private static void print(Host host, List<String> out) {
        for (String l : out) {
            if (host.view != null) {
                host.view.log(l);
            } else {
                host.out.add("  " + l);
            }
        }
    }

    private static void add(List<FilterItemInfo> items, JSONArray conditions) {
        if (conditions == null) {
            return;
        }
        for (Object c : conditions) {
            JSONArray a = (JSONArray) c;
            Object v = a.get(2) instanceof JSONArray ? new ArrayList<Object>(a.getJSONArray(2)) : a.get(2);
            if (v instanceof JSONObject && ((JSONObject) v).containsKey("date")) {
                // {"date": "yyyy-MM-dd[ HH:mm:ss]"}: a date value, as a date field's condition holds
                v = new FilterItemInfo(a.getString(0), ((JSONObject) v).getString("date"), a.getString(1)).getDate();
            }
            items.add(new FilterItemInfo(a.getString(0), v, a.getString(1)));
        }
    }
}

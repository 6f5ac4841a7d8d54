/*
 * Validates rows imported as task rules. initImportData runs once over the whole file: it stamps
 * each row with the current shared-service center and preloads lookup maps into instance fields.
 * beforeImportData then checks each row against those maps and the center id kept in the page
 * cache, so it depends on initImportData having run first.
 */
package kd.ssc.task.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.cache.SscDistributeCache;
import kd.ssc.task.business.task.TaskRule4ImptEditHelper;
import kd.ssc.task.formplugin.imports.TaskImportHelper;

public class TaskRule4ImptEditPlugin extends AbstractBillPlugIn {

    private static final Log log = LogFactory.getLog(TaskRule4ImptEditPlugin.class);
    //绑定单据编号 -> 生效任务单的组织
    Map<String, Set<Long>> bindBill2TaskBillOrgsMap;
    //智能洞察方案
    Map<String, DynamicObject> number2DataInsightMap;
    //任务单分类
    private Map<String, DynamicObject> taskBillClassifyMap;
    /**
     * Task pool number to query row (id, number, bill.id, enable, domain), read by checkTaskPool.
     */
    private Map<String, DynamicObject> taskPoolMap;
    /**
     * Apply condition number to query row (id, number, enable), read by checkApplyCond.
     */
    private Map<String, DynamicObject> applyCondMap;

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);

        String sscNumber = SscDistributeCache.get("sscNumber");

        // The org with this number must exist, since ssc is dereferenced below without a null
        // check.
        DynamicObject ssc = QueryServiceHelper.queryOne("bos_org", "id",
                new QFilter("number","=", sscNumber).toArray());
        getPageCache().put("sscId", ssc.getString("id"));

        // Unique bind-bill numbers from the file; they scope the batch queries below, so
        // duplicates across rows are queried once.
        HashSet<String> bindBillNumbers = new HashSet<>();
        for (Map<String, Object> rowMap : e.getSourceDataList()) {
            JSONObject row = (JSONObject) rowMap;
            JSONObject bindbillNew = row.getJSONObject("bindbill_new");
            if (bindbillNew != null) {
                bindBillNumbers.add(bindbillNew.getString("number"));
            }
            // Every row's ssccenter is overwritten with the current center id, whatever the file
            // contains. A row without an ssccenter object is given one.
            JSONObject sscCenter = row.getJSONObject("ssccenter");
            if (sscCenter == null) {
                sscCenter = new JSONObject();
                row.put("ssccenter", sscCenter);
            }
            sscCenter.put("id",ssc.getString("id"));
        }

        // Each result row pairs one bill number with one org id taken from the sscbillorgpar
        // multi-value field.
        DynamicObjectCollection taskBills = QueryServiceHelper.query("task_taskbill", "bindbill_new.number,sscbillorgpar.FBasedataId",
                new QFilter("effective", "=", "1")
                        .and("bindbill_new.number", "in", bindBillNumbers)
                        .toArray());

        // Groups the rows by bill number into a set of org ids. For example, rows (X,1), (X,2),
        // (Y,3) give {X=[1,2], Y=[3]}. A bill with no effective task bill has no key.
        bindBill2TaskBillOrgsMap = taskBills.stream().collect(Collectors.groupingBy(b -> b.getString("bindbill_new.number"),
                Collectors.mapping(b -> b.getLong("sscbillorgpar.FBasedataId"), Collectors.toSet())));


        DynamicObject[] dataInsight = BusinessDataServiceHelper.load("idi_schema",
                "id,number,enable",
                new QFilter("sourceentitynumber.number", "in", bindBillNumbers)
                        .toArray());

        // Keyed by the scheme's own number, not by its source entity. Collectors.toMap throws
        // IllegalStateException on a duplicate number, which fails the whole import
        // initialisation. The same applies to the three maps below.
        number2DataInsightMap = Arrays.stream(dataInsight).collect(Collectors.toMap(k -> k.getString("number"), v -> v));

        DynamicObjectCollection taskBillClassifys = QueryServiceHelper.query("task_billclassify",
                "id,number,isleaf",
                new QFilter[]{new QFilter("ssccenter", "=", ssc.getLong("id"))});
        // Only classifications belonging to the current center are loaded.
        taskBillClassifyMap = taskBillClassifys.stream().collect(Collectors.toMap(k -> k.getString("number"), v -> v));

        // Task pools and apply conditions are loaded with no filter, so every record of each
        // entity is held in memory.
        DynamicObjectCollection taskPools = QueryServiceHelper.query("task_querylistpool",
                "id,number,bill.id,enable,domain",
                null);
        taskPoolMap = taskPools.stream().collect(Collectors.toMap(k -> k.getString("number"), v -> v));

        DynamicObjectCollection applyConds = QueryServiceHelper.query("ssc_apply_condition",
                "id,number,enable",
                null);
        applyCondMap = applyConds.stream().collect(Collectors.toMap(k -> k.getString("number"), v -> v));

    }


    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);

        JSONObject row = (JSONObject) e.getSourceData();

        // Number and name must be unique within the file. The name is compared in the current
        // request language.
        TaskImportHelper.checkUniqueForFieldInFile(this, "number", row.getString("number"), e);
        TaskImportHelper.checkUniqueForFieldInFile(this, "name", row.getJSONObject("name").getString(RequestContext.get().getLang().toString()), e);

        // sscId was stored as a string in initImportData, so parsing it here relies on that step
        // having run.
        long sscId = Long.parseLong(getPageCache().get("sscId"));
        IFormView view = getView();


        // Only a failed task-bill check stops the remaining checks for this row. The later checks'
        // results are ignored, so all of them run.
        if (!TaskRule4ImptEditHelper.checkTaskBill(sscId, e,  view)) {
            return;
        }
        TaskRule4ImptEditHelper.checkTaskType(sscId, e, view);

        TaskRule4ImptEditHelper.checkCheckPoint(sscId, e, view);

        TaskRule4ImptEditHelper.checkDataInsight(e, number2DataInsightMap);

        TaskRule4ImptEditHelper.checkBizSystem(e, view);

        TaskRule4ImptEditHelper.checkFieldEntity(e);

        TaskRule4ImptEditHelper.checkTaskBillClassify(e, taskBillClassifyMap);

        TaskRule4ImptEditHelper.checkTaskPool(sscId, e, taskPoolMap);

        TaskRule4ImptEditHelper.checkApplyCond(e, applyCondMap);

        TaskRule4ImptEditHelper.checkImage(e);

        TaskRule4ImptEditHelper.checkOrg4Ssc(sscId, e, view);

        TaskRule4ImptEditHelper.checkIsEmbed(e);
    }
}

/*
 * Validates each imported task rule row before it is written. The row is the import event's source
 * data as a JSONObject, and every reference field is a nested object whose number is looked up,
 * either by a query or in a map the caller prepared. On success the found id is written back into
 * that nested object. Each failure cancels the row and adds a message, but the checks go on, so
 * one row can collect several messages. Only checkTaskBill also reports its result as a return
 * value.
 */
package kd.ssc.task.business.task;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.task.business.helper.OrgRelationQueryHelper;

/**
 * 任务规则（业务单据task_taskbill）引入时逐行的校验：引用的资料须存在、可用、属于当前共享中心；找到的资料id写回行数据
 */
public class TaskRule4ImptEditHelper {
    /**
     * Resource app id passed to ResManager for every message text.
     */
    private static final String APP = "ssc-task-formplugin";

    /** 来源单据必填且存在；不满足时取消该行并返回false */
    public static boolean checkTaskBill(long sscId, BeforeImportDataEventArgs e, IFormView view) {
        JSONObject row = row(e);
        String number = number(row, "bindbill_new");
        // A missing number skips the query and is treated like an unknown bill, so the message
        // shows null as the number.
        DynamicObject bill = StringUtils.isEmpty(number) ? null
                : QueryServiceHelper.queryOne("bos_formmeta", "id", new QFilter[] {new QFilter("number", "=", number)});
        if (bill == null) {
            cancel(e, String.format(ResManager.loadKDString("来源单据（%s）不存在；", "TaskRule4ImptEditHelper_0", APP), number));
            return false;
        }
        // The form id is written back as text, while the other checks write a long.
        row.getJSONObject("bindbill_new").put("id", bill.getString("id"));
        return true;
    }

    /** 分录的任务类型须是当前共享中心启用的任务类型 */
    public static void checkTaskType(long sscId, BeforeImportDataEventArgs e, IFormView view) {
        // Each entry is checked on its own. An entry without a task type is skipped here and
        // reported by checkFieldEntity instead.
        for (JSONObject entry : entries(e)) {
            String number = number(entry, "tasktype");
            if (StringUtils.isEmpty(number)) {
                continue;
            }
            // Task types are scoped to the current center through orgfield. A disabled type gets
            // its own message, separate from a missing one, and no id.
            DynamicObject taskType = QueryServiceHelper.queryOne("task_tasktype", "id,enable", new QFilter[] {
                new QFilter("number", "=", number), new QFilter("orgfield", "=", sscId)});
            if (taskType == null) {
                cancel(e, String.format(ResManager.loadKDString("任务类型（%s）不存在；", "TaskRule4ImptEditHelper_1", APP), number));
            } else if (!taskType.getBoolean("enable")) {
                cancel(e, String.format(ResManager.loadKDString("任务类型（%s）已禁用；", "TaskRule4ImptEditHelper_2", APP), number));
            } else {
                entry.getJSONObject("tasktype").put("id", taskType.getLong("id"));
            }
        }
    }

    /** 分录的人工检查点配置须是当前共享中心的 */
    public static void checkCheckPoint(long sscId, BeforeImportDataEventArgs e, IFormView view) {
        for (JSONObject entry : entries(e)) {
            String number = number(entry, "articheckpointconfig");
            if (StringUtils.isEmpty(number)) {
                continue;
            }
            // Configs belong to the center through createorg, and only their existence is checked.
            DynamicObject config = QueryServiceHelper.queryOne("task_articheckpointconfig", "id", new QFilter[] {
                new QFilter("number", "=", number), new QFilter("createorg", "=", sscId)});
            if (config == null) {
                cancel(e, String.format(ResManager.loadKDString("人工检查点配置（%s）不存在；", "TaskRule4ImptEditHelper_3", APP), number));
            } else {
                entry.getJSONObject("articheckpointconfig").put("id", config.getLong("id"));
            }
        }
    }

    /** 分录的智能洞察方案（可多个，逗号分隔）须是来源单据的、启用的方案 */
    public static void checkDataInsight(BeforeImportDataEventArgs e, Map<String, DynamicObject> number2DataInsightMap) {
        for (JSONObject entry : entries(e)) {
            String numbers = number(entry, "datainsightschema");
            if (StringUtils.isEmpty(numbers)) {
                continue;
            }
            // Each comma-separated number, taken as it is, must be a key of the caller's map. For
            // example, 'A,B' checks A and B separately and can add two messages.
            for (String number : numbers.split(",")) {
                DynamicObject schema = number2DataInsightMap.get(number);
                if (schema == null) {
                    cancel(e, String.format(ResManager.loadKDString("智能洞察方案（%s）不存在；", "TaskRule4ImptEditHelper_4", APP), number));
                } else if (!schema.getBoolean("enable")) {
                    cancel(e, String.format(ResManager.loadKDString("智能洞察方案（%s）已禁用；", "TaskRule4ImptEditHelper_5", APP), number));
                }
            }
        }
    }

    /** 所属系统必填且存在 */
    public static void checkBizSystem(BeforeImportDataEventArgs e, IFormView view) {
        JSONObject row = row(e);
        String number = number(row, "externalerp");
        // Works like the source bill check, except that nothing is returned and the remaining
        // checks go on.
        DynamicObject erp = StringUtils.isEmpty(number) ? null
                : QueryServiceHelper.queryOne("task_externalerp", "id", new QFilter[] {new QFilter("number", "=", number)});
        if (erp == null) {
            cancel(e, String.format(ResManager.loadKDString("所属系统（%s）不存在；", "TaskRule4ImptEditHelper_6", APP), number));
        } else {
            row.getJSONObject("externalerp").put("id", erp.getLong("id"));
        }
    }

    /** 每个分录都须有任务类型 */
    public static void checkFieldEntity(BeforeImportDataEventArgs e) {
        List<JSONObject> entries = entries(e);
        for (int i = 0; i < entries.size(); i++) {
            if (StringUtils.isEmpty(number(entries.get(i), "tasktype"))) {
                // Entries are numbered from 1 in the message, so the third entry reports row 3.
                cancel(e, String.format(ResManager.loadKDString("第%s行分录的任务类型不能为空；", "TaskRule4ImptEditHelper_7", APP), i + 1));
            }
        }
    }

    /** 单据分类须是当前共享中心的末级分类 */
    public static void checkTaskBillClassify(BeforeImportDataEventArgs e, Map<String, DynamicObject> taskBillClassifyMap) {
        // An empty classify is allowed; a found one must have isleaf set.
        String number = number(row(e), "billclassify");
        if (StringUtils.isEmpty(number)) {
            return;
        }
        // The map is keyed by number, so only the number picks the classify; any scoping to the
        // center comes from how the caller filled the map.
        DynamicObject classify = taskBillClassifyMap.get(number);
        if (classify == null) {
            cancel(e, String.format(ResManager.loadKDString("单据分类（%s）不存在；", "TaskRule4ImptEditHelper_8", APP), number));
        } else if (!classify.getBoolean("isleaf")) {
            cancel(e, String.format(ResManager.loadKDString("单据分类（%s）不是末级分类；", "TaskRule4ImptEditHelper_9", APP), number));
        }
    }

    /** 任务池须存在且启用 */
    public static void checkTaskPool(long sscId, BeforeImportDataEventArgs e, Map<String, DynamicObject> taskPoolMap) {
        // An empty pool is allowed; otherwise it must be in the caller's map and enabled.
        String number = number(row(e), "querylistpool");
        if (StringUtils.isEmpty(number)) {
            return;
        }
        DynamicObject pool = taskPoolMap.get(number);
        if (pool == null) {
            cancel(e, String.format(ResManager.loadKDString("任务池（%s）不存在；", "TaskRule4ImptEditHelper_10", APP), number));
        } else if (!pool.getBoolean("enable")) {
            cancel(e, String.format(ResManager.loadKDString("任务池（%s）已禁用；", "TaskRule4ImptEditHelper_11", APP), number));
        }
    }

    /** 适用条件须存在且启用 */
    public static void checkApplyCond(BeforeImportDataEventArgs e, Map<String, DynamicObject> applyCondMap) {
        // An empty condition is allowed; otherwise it must be in the caller's map and enabled.
        String number = number(row(e), "applycondition");
        if (StringUtils.isEmpty(number)) {
            return;
        }
        DynamicObject cond = applyCondMap.get(number);
        if (cond == null) {
            cancel(e, String.format(ResManager.loadKDString("适用条件（%s）不存在；", "TaskRule4ImptEditHelper_12", APP), number));
        } else if (!cond.getBoolean("enable")) {
            cancel(e, String.format(ResManager.loadKDString("适用条件（%s）已禁用；", "TaskRule4ImptEditHelper_13", APP), number));
        }
    }

    /** 不使用影像的单据不显示影像 */
    public static void checkImage(BeforeImportDataEventArgs e) {
        JSONObject row = row(e);
        // A missing or false isuseimage forces imagedisplay to false; true leaves it untouched.
        if (!row.getBooleanValue("isuseimage")) {
            row.put("imagedisplay", false);
        }
    }

    /** 业务组织（可多个，逗号分隔）须委托了当前共享中心 */
    public static void checkOrg4Ssc(long sscId, BeforeImportDataEventArgs e, IFormView view) {
        String numbers = number(row(e), "sscbillorgpar");
        if (StringUtils.isEmpty(numbers)) {
            return;
        }
        // Ids of the organisations that delegate to this center. Each org found by number is
        // compared with this list.
        List<Long> orgIds = OrgRelationQueryHelper.getFromOrgList(sscId);
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,number",
                new QFilter[] {new QFilter("number", "in", numbers.split(","))})) {
            // Each found org outside the delegated list adds its own message, carrying its number.
            if (!orgIds.contains(org.getLong("id"))) {
                cancel(e, String.format(ResManager.loadKDString("组织（%s）未委托该共享中心；", "TaskRule4ImptEditHelper_14", APP),
                        org.getString("number")));
            }
        }
    }

    /** 嵌入式单据须录入绑定表单 */
    public static void checkIsEmbed(BeforeImportDataEventArgs e) {
        JSONObject row = row(e);
        // Only an embedded bill needs a bound form. getBooleanValue treats a missing flag as
        // false.
        if (row.getBooleanValue("isembed") && StringUtils.isEmpty(number(row, "bindform"))) {
            cancel(e, ResManager.loadKDString("嵌入式单据须录入绑定表单；", "TaskRule4ImptEditHelper_15", APP));
        }
    }

    private static JSONObject row(BeforeImportDataEventArgs e) {
        // The cast needs the import source data to be a JSONObject.
        return (JSONObject) e.getSourceData();
    }

    private static List<JSONObject> entries(BeforeImportDataEventArgs e) {
        JSONArray entries = row(e).getJSONArray("entryentity");
        // A missing entry array becomes an empty list, so the loops simply do nothing.
        return entries == null ? new JSONArray().toJavaList(JSONObject.class) : entries.toJavaList(JSONObject.class);
    }

    private static String number(JSONObject row, String field) {
        JSONObject ref = row.getJSONObject(field);
        // Null when the reference field is absent, so callers test the result with isEmpty.
        return ref == null ? null : ref.getString("number");
    }

    private static void cancel(BeforeImportDataEventArgs e, String message) {
        // Each call adds one more message to the same event, so every failure on a row is
        // reported.
        e.setCancel(true);
        e.addCancelMessage(0, -1, message);
    }
}

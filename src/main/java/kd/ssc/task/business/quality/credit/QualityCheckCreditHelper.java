/*
 * Calls the credit service of the fi/er app through DispatchServiceHelper, to read a bill's
 * application object and to filter sampled quality check tasks by a credit condition.
 * getNextValidTaskSet collects the tasks' bill ids and lets the remote filterBillIds call pick the
 * ones that pass. It then keeps, in their original order, the tasks whose bill id is among them.
 */
package kd.ssc.task.business.quality.credit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 质检抽检的报账信用条件：信用参数（应用对象）由报账应用的信用服务提供
 */
public class QualityCheckCreditHelper {

    /**
     * Service name shared by all three remote calls.
     */
    private static final String CREDIT_SERVICE = "CreditService";

    /**
     * 单据配置的报账信用参数的应用对象编码；没有可用的信用参数时为 null
     *
     * @param billNumber 绑定单据编码
     */
    public static String queryAppObjNum(String billNumber) {
        return DispatchServiceHelper.invokeBizService("fi", "er", CREDIT_SERVICE, "queryAppObjNum", billNumber);
    }

    /**
     * 应用对象名称
     *
     * @param billNumber 绑定单据编码
     * @param appObj     应用对象编码
     */
    public static String queryAppObjName(String billNumber, String appObj) {
        return DispatchServiceHelper.invokeBizService("fi", "er", CREDIT_SERVICE, "queryAppObjName", billNumber, appObj);
    }

    /**
     * 按报账信用条件过滤任务：没有信用条件时全部保留，否则只保留其单据满足信用条件的任务
     *
     * @param tasks            任务
     * @param creditFilterJson 报账信用条件 json
     * @param formNumber       单据表单编码
     * @param appObj           应用对象编码
     * @return 满足信用条件的任务
     */
    public static List<DynamicObject> getNextValidTaskSet(List<DynamicObject> tasks, String creditFilterJson,
            String formNumber, String appObj) {
        // Blank credit JSON means no condition, so the list is returned as it is. A null list
        // becomes a new empty list, so this method never returns null.
        if (tasks == null || tasks.isEmpty() || StringUtils.isBlank(creditFilterJson)) {
            return tasks == null ? new ArrayList<>() : tasks;
        }
        List<Object> billIds = new ArrayList<>(tasks.size());
        for (DynamicObject task : tasks) {
            billIds.add(task.getLong("billid"));
        }
        List<Object> passed = DispatchServiceHelper.invokeBizService("fi", "er", CREDIT_SERVICE, "filterBillIds",
                formNumber, appObj, creditFilterJson, billIds);
        Set<Long> passedIds = new HashSet<>();
        if (passed != null) {
            for (Object id : passed) {
                // Ids come back as Object, so each one is parsed from its string form to match the
                // Long bill ids. A null result lets no task through.
                passedIds.add(Long.valueOf(id.toString()));
            }
        }
        List<DynamicObject> ret = new ArrayList<>(tasks.size());
        for (DynamicObject task : tasks) {
            if (passedIds.contains(task.getLong("billid"))) {
                ret.add(task);
            }
        }
        return ret;
    }
}

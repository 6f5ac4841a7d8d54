/*
 * Reads the business type of shared service centers from their duty settings, either one center at
 * a time or in a single query. It also builds the task application parameter key for a center, so
 * getBatchAppParam can load each center's parameters from the parameter cache one center at a
 * time.
 */
package kd.ssc.eventSend.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.ssc.config.TaskParamHelper;

/**
 * 共享中心职责配置（ssc_dutymanage）数据
 */
public class DutyManageDataHelper {

    private static final String ENTITY_DUTYMANAGE = "ssc_dutymanage";

    /**
     * 共享中心的业务类型（SSCTypeEnum 的值）；中心没有职责配置时为 null
     */
    public static String getSSCType(long sscId) {
        // queryOne fetches only sscbusinesstype, for a row whose sscorg equals the id.
        DynamicObject duty = QueryServiceHelper.queryOne(ENTITY_DUTYMANAGE, "sscbusinesstype",
                new QFilter[] {new QFilter("sscorg", "=", sscId)});
        return duty == null ? null : duty.getString("sscbusinesstype");
    }

    /**
     * 多个共享中心的业务类型：共享中心id -> SSCTypeEnum 的值；没有职责配置的中心不在其中
     */
    public static Map<Long, String> getSSCTypeByBatch(List<Long> sscIds) {
        // One query with an in filter covers all centers. If two rows share a center, the row read
        // later replaces the earlier one. A null list fails at size() before any query runs.
        Map<Long, String> types = new HashMap<>(sscIds.size());
        for (DynamicObject duty : QueryServiceHelper.query(ENTITY_DUTYMANAGE, "sscorg,sscbusinesstype",
                new QFilter[] {new QFilter("sscorg", "in", sscIds)})) {
            types.put(duty.getLong("sscorg"), duty.getString("sscbusinesstype"));
        }
        return types;
    }

    /**
     * 共享中心的任务应用参数（应用task，组织为共享中心）
     */
    public static AppParam getAppParamBySsc(long sscId) {
        AppParam param = new AppParam();
        param.setAppId(TaskParamHelper.TASK_APP_ID);
        // Unlike TaskParamHelper, which reads at the root organization, this key uses the center
        // itself as the organization.
        param.setViewType("12");
        param.setOrgId(sscId);
        return param;
    }

    /**
     * 多个共享中心的全部任务应用参数：共享中心id字符串 -> (参数标识 -> 值)
     */
    public static Map<String, Map<String, Object>> getBatchAppParam(List<Long> sscIds) {
        Map<String, Map<String, Object>> params = new HashMap<>(sscIds.size());
        for (Long sscId : sscIds) {
            // Keys are the center ids as strings, so callers look up "123" rather than 123L. Each
            // center costs one cache load, and a repeated id only overwrites its entry.
            params.put(String.valueOf(sscId), SystemParamServiceHelper.loadAppParameterFromCache(getAppParamBySsc(sscId)));
        }
        return params;
    }
}

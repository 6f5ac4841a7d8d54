package kd.ssc.eventSend.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 共享中心职责配置（ssc_dutymanage）数据
 */
public class DutyManageDataHelper {

    private static final String ENTITY_DUTYMANAGE = "ssc_dutymanage";

    /**
     * 共享中心的业务类型（SSCTypeEnum 的值）；中心没有职责配置时为 null
     */
    public static String getSSCType(long sscId) {
        DynamicObject duty = QueryServiceHelper.queryOne(ENTITY_DUTYMANAGE, "sscbusinesstype",
                new QFilter[] {new QFilter("sscorg", "=", sscId)});
        return duty == null ? null : duty.getString("sscbusinesstype");
    }
}

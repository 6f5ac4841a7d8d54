package kd.ssc.task.service.filter;

import kd.ssc.task.service.filter.dto.CommonFilterDTO;

/**
 * 任务页面公共过滤字段的处理：每个页面一个入口，实现类只处理用到它的页面
 */
public interface TaskCommonFilterService {

    /** 任务审核 */
    default void invokeAudit(CommonFilterDTO commonFilterDTO) {
    }

    /** 任务优质 */
    default void invokeQuality(CommonFilterDTO commonFilterDTO) {
    }

    /** 任务管理 */
    default void invokeAuditAdmin(CommonFilterDTO commonFilterDTO) {
    }

    /** 质检管理列表 */
    default void invokeQualityList(CommonFilterDTO commonFilterDTO) {
    }
}

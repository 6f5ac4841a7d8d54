/*
 * Declares workflow timing statistics: computed from a date map, then read per node or per user
 * for a date range.
 */
package kd.ssc.task.service.wf;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 工作流节点耗时统计
 */
public interface TaskWfTimeService {

    void statisticsWfTime(Map<String, Date> params);

    List<Map<String, Object>> getStaticsByNode(Date begin, Date end);

    List<Map<String, Object>> getStaticsByUser(Date begin, Date end);
}

/*
 * Fetches, as a list of strings, the reasons the intelligent-audit service wants a person to
 * confirm for one bill on one task.
 */
package kd.ssc.task.service.approve.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 收集智能审核（IDI）给出的、需人工确认的原因
 */
public class IDIConfirmReasonCollectServiceImpl {

    /**
     * 单据在该复核任务上的确认原因；IDI 无结果时为空列表
     */
    public List<String> collectConfirmReasons(Long billId, String entityNumber, Long taskId) {
        // Remote call to queryConfirmReasons in the idi service, passing bill id, entity number
        // and task id in that order; the reply is read as a list of arbitrary objects.
        List<?> result = (List<?>) DispatchServiceHelper.invokeBizService("data", "idi", "IDISchemaResultQueryService",
                "queryConfirmReasons", new Object[] {billId, entityNumber, taskId});
        List<String> reasons = new ArrayList<>();
        // A null reply yields an empty list, never null; null elements are dropped and the rest
        // become strings via toString.
        if (result != null) {
            for (Object reason : result) {
                if (reason != null) {
                    reasons.add(reason.toString());
                }
            }
        }
        return reasons;
    }
}

package kd.ssc.task.face;

import java.util.Map;

/**
 * 任务对接的流程系统接口：按任务关联的流程处理审批
 */
public interface TaskFacade {

    /**
     * 审批任务关联的流程任务
     *
     * @param taskId        任务id
     * @param isPass        是否通过
     * @param message       审批意见
     * @param decision      1通过 2不通过 3驳回
     * @param decisionValue 流程决策项
     * @param paramMap      itemId、rejectBackToNode、attachment
     * @return 是否处理成功
     */
    boolean approve(Long taskId, boolean isPass, String message, int decision, String decisionValue,
                    Map<String, Object> paramMap) throws Exception;

    /**
     * 嵌入审核页的单据页面地址
     *
     * @param isHis 任务已完成（历史任务）
     */
    String getEmbedViewUrl(String billId, String taskId, boolean isHis);

    /**
     * 嵌入审核页的流程图地址
     */
    String getEmbedWFUrl(Long taskId, boolean isHis);
}

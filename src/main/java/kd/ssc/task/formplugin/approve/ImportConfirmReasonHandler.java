package kd.ssc.task.formplugin.approve;

import java.util.Collections;
import java.util.List;

import kd.bos.ext.ssc.helper.TaskApproveIDIHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.ssc.task.service.approve.impl.ConfirmReasonFormatter;
import kd.ssc.task.service.approve.impl.IDIConfirmReasonCollectServiceImpl;

/**
 * 【引入确认原因】处理器
 *
 * <p>负责：
 * <ul>
 *   <li>判断【引入确认原因】按钮是否应该显示（操作标识 + sscmanual 参数）</li>
 *   <li>点击按钮后收集确认原因、格式化并拼接到现有意见</li>
 * </ul>
 */
public class ImportConfirmReasonHandler {

    /** 日志对象 */
    private static final Log log = LogFactory.getLog(ImportConfirmReasonHandler.class);

    /**
     * 判断【引入确认原因】按钮是否应该显示
     *
     * <p>判断顺序：
     * <ol>
     *   <li>operation 必须是 "1" 或 "2"，其他不显示；</li>
     *   <li>调用 TaskApproveIDIHelper.getIDIBooleanParam("sscmanual") 读取系统参数。</li>
     * </ol>
     *
     * @param operation 复核操作标识
     * @param sscId     共享中心组织ID（当前实现未直接使用）
     * @return true=显示按钮，false=隐藏按钮
     */
    public boolean shouldShowImportButton(String operation, Long sscId) {
        // The operation check runs before the parameter read, so any operation other than "1" or
        // "2" hides the button without reading system parameters.
        try {
            // 非 "1" / "2" 操作 → 不显示按钮
            if (!"1".equals(operation) && !"2".equals(operation)) {
                return false;
            }
            // 读取系统参数 sscmanual
            return TaskApproveIDIHelper.getIDIBooleanParam("sscmanual");
        } catch (Exception e) {
            // 系统参数读取异常时不显示按钮，并记录日志
            log.error("ImportConfirmReasonHandler: 读取系统参数异常, error=" + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 收集确认原因、格式化并拼接到现有意见
     *
     * <p>处理流程：
     * <ol>
     *   <li>调用 IDIConfirmReasonCollectServiceImpl.collectConfirmReasons 收集确认原因列表；</li>
     *   <li>调用 ConfirmReasonFormatter.format 将列表格式化为字符串；</li>
     *   <li>调用 ConfirmReasonFormatter.appendToOpinion 拼接到现有 opinion。</li>
     * </ol>
     *
     * @param billId         业务单据 ID
     * @param entityNumber   单据体编码
     * @param taskId         复核任务 ID
     * @param currentOpinion 当前意见
     * @return 拼接后的意见（异常时以空列表的格式化结果拼接）
     */
    public String doImportConfirmReason(Long billId,
                                        String entityNumber,
                                        Long taskId,
                                        String currentOpinion) {
        try {
            // 1. 收集确认原因列表
            IDIConfirmReasonCollectServiceImpl collectService =
                    new IDIConfirmReasonCollectServiceImpl();
            // A new collect service is built on every call; no instance is kept between calls.
            List<String> reasons = collectService.collectConfirmReasons(billId, entityNumber, taskId);

            // 2. 格式化为字符串
            String formattedText = ConfirmReasonFormatter.format(reasons);

            // 3. 拼接到现有 opinion
            return ConfirmReasonFormatter.appendToOpinion(currentOpinion, formattedText);
        } catch (Exception e) {
            // 异常兜底：记录日志 + 以空列表的格式化结果拼接
            log.error("ImportConfirmReasonHandler: 引入确认原因异常, billId={}, taskId={}, error={}",
                    billId, taskId, e.getMessage(), e);
            // The fallback still formats an empty list and appends it, so the caller gets the same
            // kind of result as a run with no reasons. An exception thrown here is not caught.
            String emptyFormatted = ConfirmReasonFormatter.format(Collections.emptyList());
            return ConfirmReasonFormatter.appendToOpinion(currentOpinion, emptyFormatted);
        }
    }

}

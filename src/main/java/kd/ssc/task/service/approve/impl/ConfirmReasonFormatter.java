/*
 * Turns a list of reasons into numbered lines and appends that text below an existing approval
 * opinion; format builds the text that appendToOpinion then attaches.
 */
package kd.ssc.task.service.approve.impl;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 确认原因的格式化：编号列表，拼接到审批意见之后
 */
public class ConfirmReasonFormatter {

    /**
     * 原因列表格式化为 "1. A\n2. B"；空列表为空串
     */
    public static String format(List<String> reasons) {
        StringBuilder text = new StringBuilder();
        if (reasons == null) {
            return "";
        }
        int i = 1;
        for (String reason : reasons) {
            // Blank or null entries are skipped without using up a number, so ["A", " ", "B"]
            // becomes "1. A\n2. B".
            if (StringUtils.isBlank(reason)) {
                continue;
            }
            // The newline goes before every entry but the first, so the text never starts or ends
            // with one.
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(i++).append(". ").append(reason);
        }
        return text.toString();
    }

    /**
     * 格式化文本另起一行接在现有意见之后；任一方为空时取另一方
     */
    public static String appendToOpinion(String opinion, String formatted) {
        // A null opinion with nothing to append yields "" rather than null.
        if (StringUtils.isEmpty(formatted)) {
            return opinion == null ? "" : opinion;
        }
        if (StringUtils.isEmpty(opinion)) {
            return formatted;
        }
        return opinion + "\n" + formatted;
    }
}

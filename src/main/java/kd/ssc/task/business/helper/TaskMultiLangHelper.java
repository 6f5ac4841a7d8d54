/*
 * Looks up the display text of a task subject for a business bill. It gives the subject's remark
 * when one is set, otherwise its number, and empty text when there is no id or no subject matches
 * both the id and the bill's entity number.
 */
package kd.ssc.task.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 多语言显示文本
 */
public class TaskMultiLangHelper {

    /**
     * 业务单据的任务主题在当前语言下的说明（没有说明时为主题本身）；主题不存在或不属于该单据时为空
     */
    public static String getTaskSubjectRemarkByMulLang(Long taskSubjectId, String entityNumber) {
        // Null and zero ids both mean no subject, so no query is run.
        if (taskSubjectId == null || taskSubjectId == 0L) {
            return "";
        }
        DynamicObject subject = QueryServiceHelper.queryOne("task_tasksubject", "number,remark",
                new QFilter[] {new QFilter("id", "=", taskSubjectId), new QFilter("entitynumber", "=", entityNumber)});
        if (subject == null) {
            return "";
        }
        String remark = subject.getString("remark");
        return remark == null || remark.isEmpty() ? subject.getString("number") : remark;
    }
}

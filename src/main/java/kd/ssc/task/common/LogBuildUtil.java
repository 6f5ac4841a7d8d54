/*
 * Builds operation-log entries for form operations. One static method fills an OpLogAppInfo with
 * the business app, the form id (used as both business object and form), and the operation's key,
 * name and description.
 */
package kd.ssc.task.common;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.IFormView;
import kd.bos.log.api.OpLogAppInfo;

/**
 * 构建操作日志
 */
public class LogBuildUtil {

    /**
     * An operation-log entry of the form's operation; a null app id takes the app of the view's
     * form.
     */
    public static OpLogAppInfo buildLogInfo(IFormView view, String appId, String formId, String opKey,
            MultiLangEnumBridge opName, MultiLangEnumBridge opDesc) {
        OpLogAppInfo info = new OpLogAppInfo();
        info.setBizAppID(appId != null ? appId : view.getFormShowParameter().getAppId());
        info.setBizObjID(formId);
        info.setFormId(formId);
        info.setOpName(opKey, opName);
        // The description is set with an empty argument array.
        info.setOpDesc(opDesc, new String[0]);
        return info;
    }
}

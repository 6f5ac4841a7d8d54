/*
 * Defines hooks that run before and after an approval operation; each receives the operation key,
 * the bill data, a string map, the view, its model, the sub view and a flag.
 */
package kd.ssc.task.service.approve;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 审批前后的扩展服务：实现类通过 META-INF/services 注册
 */
public interface ApproveService {

    void beforeApproveOperation(String key, DynamicObject billData, Map<String, String> map, IFormView view,
                                IDataModel model, IFormView subView, boolean flag);

    /**
     * The after hook also receives hisTaskId.
     */
    void afterApproveOperation(String key, DynamicObject billData, Map<String, String> map, IFormView view,
                               IDataModel model, IFormView subView, boolean flag, long hisTaskId);
}

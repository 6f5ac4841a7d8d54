/*
 * Adds export and import of shared work bills to a list view. Both start after a list operation
 * succeeds: "exportworkbill" asks for confirmation, and on Yes confirmCallBack collects the
 * primary keys of the selected rows, builds an export file through WorkBillExportHelper and opens
 * a download URL for it. "importworkbill" opens a modal import dialog, passing an organization id
 * read from the page cache, and closedCallBack either shows the error messages the dialog returns
 * or refreshes the list. The callback id constants tie each dialog back to its handler.
 */
package kd.ssc.task.formplugin.workbill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.DisposableUrlParam;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.CollectionUtils;
import kd.ssc.task.business.workbill.file.WorkBillExportHelper;

public class WorkBillListPlugin extends AbstractListPlugin{
    private static final Log log = LogFactory.getLog(WorkBillListPlugin.class);
    private static final String EXPORT_WORKBILL = "exportworkbill";
    private static final String IMPORT_WORKBILL = "importworkbill";
    private static final String KEY_IMPORT_DIALOG = "ssc_import_workbill";
    /**
     * Action id of the import dialog's close callback; closedCallBack matches it ignoring case.
     */
    private static final String CALLBACK_KEY_IMPORT = "importWorkBill";

    private static final String CALLBACKID_CONFIRM_EXPORT = "confirmExport";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // A failed operation, or one with no result, opens no dialog.
        if (afterDoOperationEventArgs.getOperationResult()==null ||
                !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        switch (afterDoOperationEventArgs.getOperateKey()) {
            case EXPORT_WORKBILL:
                String confirmMsg = ResManager.loadKDString("确定导出共享工单及相关元数据？","WorkBillListPlugin_1",
                        "ssc-task-formplugin", new Object[0]);
                // The export itself waits for the user's answer, which arrives in confirmCallBack
                // under CALLBACKID_CONFIRM_EXPORT.
                getView().showConfirm(confirmMsg, MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener(CALLBACKID_CONFIRM_EXPORT, this));
                break;
            case IMPORT_WORKBILL:
                showImportWorkBillForm();
                break;
            default:
                break;
        }
    }

    /**
     * Takes the first value of the first custom filter cached under "customfilter" as the
     * organization id, returning 0 when the list is empty, its first map is empty, or that map has
     * no "Value" entries. For example, a first filter whose "Value" list is [100] yields 100; a
     * value that is not numeric makes Long.parseLong throw.
     */
    private Long getUserOrgId(){
        String customFils = getPageCache().get("customfilter");
        List<Map<String, List<Object>>> customFilterList = (List<Map<String, List<Object>>>)SerializationUtils.fromJsonString(customFils, ArrayList.class);
        if(customFilterList == null || customFilterList.size() == 0){
            return 0L;
        }
        Map<String, List<Object>> filterMap = customFilterList.get(0);

        if(filterMap.size() == 0){
            return 0L;
        }
        List<Object> userOrgIds = filterMap.get("Value");
        if(CollectionUtils.isEmpty(userOrgIds)){
            return 0L;
        }
        return Long.parseLong(userOrgIds.get(0).toString());
    }

    /**
     * 打开导入元数据界面
     */
    private void showImportWorkBillForm(){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(KEY_IMPORT_DIALOG);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACK_KEY_IMPORT);
        showParameter.setCloseCallBack(closeCallBack);
        Long userOrgId = getUserOrgId();
        // The dialog receives the id as "userOrgId"; 0 stands for no filter found.
        showParameter.setCustomParam("userOrgId", userOrgId);
        getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object retData = e.getReturnData();
        // Only the import dialog's close is handled here; other action ids get only the base
        // handling.
        if(!CALLBACK_KEY_IMPORT.equalsIgnoreCase(actionId)){
            return;
        }
        if(retData == null){
            return;
        }
        // The return data is taken as a list of error strings: a non-empty list shows them, while
        // an empty list counts as success and refreshes the list with a success notice.
        if(CollectionUtils.isNotEmpty((List)retData)){
            showErrorForm((List<String>)retData);
            return;
        }
        getView().invokeOperation("refresh");
        getView().showSuccessNotification(ResManager.loadKDString(
                "文件导入成功。","WorkBillListPlugin_0", "ssc-task-formplugin", new Object[0]));
    }

    /**
     * 显示错误信息列表
     * @param errorList 错误信息
     */
    private void showErrorForm(List<String> errorList){
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        // The error form reads the messages from its "errorMsg" custom parameter.
        parameters.setFormId("ssc_wb_import_error_form");
        parameters.setCustomParam("errorMsg", errorList);
        getView().showForm(parameters);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if(CALLBACKID_CONFIRM_EXPORT.equals(event.getCallBackId())){
            // Any answer other than Yes leaves the list as it is and exports nothing.
            if(event.getResult() == MessageBoxResult.Yes){
                IListView list = (IListView) this.getView();
                ListSelectedRowCollection selectRows = list.getSelectedRows();
                List<Long> ids = new ArrayList<>();
                for (ListSelectedRow listSelectedRow : selectRows) {
                    // Each primary key is cast to Long, so this list must have a Long primary key.
                    ids.add((Long) listSelectedRow.getPrimaryKeyValue());
                }
                //生成导出文件路径
                String tempPath = WorkBillExportHelper.exportWorkBill(ids);
                //生成下载链接
                String permItemId = "1G2FW/G3YIL8";
                // The relative path returned by the helper is appended, with a slash, to the
                // domain context URL.
                String fullPath = UrlService.getDomainContextUrl() +"/"+tempPath;
                // The full path, the entity key "ssc_billmanger", 0L and the permission item id go
                // into a DisposableUrlParam, and the attachment service turns it into the URL that
                // the view then opens.
                final String exportURl = AttachmentServiceHelper
                        .genCustomAttachUrl(new DisposableUrlParam(fullPath, "ssc_billmanger", 0L, permItemId));
                getView().openUrl(exportURl);
            }
        }
    }
}

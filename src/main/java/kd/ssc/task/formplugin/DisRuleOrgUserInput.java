/*
 * Drives a dialog where the user picks one user group and a range of organizations for a
 * distribution rule, then hands both back to the opening form. On creation it reads the
 * shared-center id from the custom parameter "sscid". When the "dis_editmap" parameter carries an
 * existing user group, it preloads the group, the remark and the organization rows, and caches the
 * row index and the original remark in the page cache. The organization picker opens from an image
 * or a toolbar button, and its selected rows replace the card entry. Confirming validates the
 * entry and the group, returns a map and closes; the exit button asks for confirmation first when
 * the remark or the model has changed.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.config.client.util.StringUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.ssc.enums.EnableStatusEnum;
import kd.ssc.task.business.task.OrgF7ViewShowHelper;

/**
 * Description:组织组输入界面
 */
public class DisRuleOrgUserInput extends AbstractFormPlugin implements BeforeF7SelectListener {
    private final static Log log = LogFactory.getLog(DisRuleOrgUserInput.class);
    private static String ORGTYPE = "10";

    @Override
    public void initialize() {
        // Both toolbars and the image control are registered so that itemClick and click receive
        // their events. The plugin is also attached as the F7 listener of the user group field so
        // that beforeF7Select can filter its list.
        this.addItemClickListeners("toolbarap");
        this.addItemClickListeners("advcontoolbarap");
        this.addClickListeners("imgorginput");
        BasedataEdit usergroup = this.getControl("usergroup");
        usergroup.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Only the image control is handled here; toolbar items, including the button that opens
        // the same picker, arrive through itemClick instead.
        if ("imgorginput".equalsIgnoreCase(key)) {
            showSelecteOrgF7();
        }
    }

    @Override
    public void afterCreateNewData(final EventObject e) {

        String sscID = (String) this.getView().getFormShowParameter().getCustomParam("sscid");
        // Without a shared center only the tip is shown and no edit data is loaded. The
        // organization picker and the user group filter both take this id from the same parameter.
        if (StringUtils.isEmpty(sscID)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择共享中心。",
                    "DisRuleOrgUserInput_8", "ssc-task-formplugin", new Object[0]));
            return;
        }
        this.getModel().setValue("useorg", sscID);

        Object editMap = this.getView().getFormShowParameter().getCustomParam("dis_editmap");
        Map<String, Object> paramMap = (Map<String, Object>) editMap;
        // An edit map without a "usergroup" entry is treated as a new rule, so nothing is
        // preloaded and no row index or remark is cached.
        if (editMap != null) {
            Long groupId = (Long) paramMap.get("usergroup");
            if (groupId != null) {
                this.getModel().setValue("remark1", paramMap.get("remark"));
                this.getModel().setValue("usergroup", groupId);

                // Organization ids arrive as strings and are parsed before the entry is rebuilt;
                // for example, ["101","102"] yields two rows holding organizations 101 and 102.
                List<String> orgRangeIDList = (List<String>) paramMap.get("orgrang");
                buildOrgEntryCardByDisOrgIDs(fromLongToStr(orgRangeIDList));

                // The cached row index is echoed back on confirm so the parent can match the
                // edited row. The cached remark is the baseline that ischangeremark compares
                // against.
                this.getPageCache().put("rowindex", paramMap.get("rowindex").toString());
                this.getPageCache().put("remark", paramMap.get("remark").toString());
            }
        }
    }

    /**
     * 将字符串形式的ID列表转换为Long列表
     */
    private List<Long> fromLongToStr(List<String> LongList) {
        List<Long> longList = new ArrayList<Long>(10);
        // Each string is parsed with Long.valueOf in list order, so a non-numeric entry throws
        // NumberFormatException, and an empty list yields an empty result.
        for (String s : LongList) {
            longList.add(Long.valueOf(s));
        }
        return longList;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();

        if (itemKey.equals("btnorginput")) {
            showSelecteOrgF7();
        } else if (itemKey.equals("btnok")) {

            // A failed check leaves the dialog open; validateInput has already shown the tip
            // explaining why.
            if (!validateInput()) {
                return;
            }

            Map<String, Object> returnParamMap = new HashMap<String, Object>();

            DynamicObject usergroupObj = (DynamicObject) this.getModel()
                    .getValue("usergroup");
            String remark = this.getModel().getValue("remark1").toString();
            List<Long> orgUserList = getEntryCardInfo();

            returnParamMap.put("usergroupid", usergroupObj.getString("id"));
            returnParamMap.put("userGroupName", usergroupObj.getString("name"));
            returnParamMap.put("remark", remark);
            returnParamMap.put("orglist", orgUserList);

            // The row index exists only when the dialog was opened to edit an existing rule, so a
            // new rule returns a map without it.
            String rowindex = this.getPageCache().get("rowindex");
            if (rowindex != null) {
                returnParamMap.put("rowindex", rowindex);
            }

            // The parent receives this map as the return data of its close callback.
            this.getView().returnDataToParent(returnParamMap);
            this.getView().close();
        } else if (itemKey.equals("baritemap1")) {
            // This button goes through closed() so that unsaved changes trigger a confirmation
            // instead of closing at once.
            closed();
        }
    }

    private List<Long> getEntryCardInfo() {
        List<Long> orgList = new ArrayList<Long>(10);

        CardEntry cardEntry = this.getControl("entryentity");
        // Walks the card rows in order and collects the id of each row's "orgname" base data. The
        // same list serves as the confirm result and as the preselection in the picker.
        int orgUserCardsize = cardEntry.getModel().getEntryRowCount(
                "entryentity");
        for (int i = 0; i < orgUserCardsize; i++) {
            DynamicObject org = (DynamicObject) cardEntry
                    .getModel()
                    .getValue(
                            "orgname",
                            i);

            orgList.add(org.getLong("id"));
        }

        return orgList;

    }

    /**
     * 输入校验
     */
    private boolean validateInput() {
        CardEntry cardEntry = this.getControl("entryentity");
        int orgUserCardsize = cardEntry.getModel().getEntryRowCount(
                "entryentity");

        // An empty card entry is rejected first, so the later checks always run with at least one
        // organization.
        if (orgUserCardsize < 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("组织范围不允许为空。",
                            "DisRuleOrgUserInput_0", "ssc-task-formplugin", new Object[0])
            );
            return false;
        }

        DynamicObject usergroupObj = (DynamicObject) this.getModel()
                .getValue("usergroup");
        if (usergroupObj == null || usergroupObj.getString("id") == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("用户组不允许为空。",
                            "DisRuleOrgUserInput_1", "ssc-task-formplugin", new Object[0])
            );
            return false;
        }

        FormShowParameter fsp = this.getView().getFormShowParameter();
        Map<String, Object> curMap = (Map<String, Object>) fsp
                .getCustomParam("dis_editmap");

        // When the chosen group equals the group being edited, the duplicate check is skipped so
        // an unchanged rule can be saved again; any other group must not appear in
        // "selectedUserGroupIdList". For example, when editing group 5 with the list [5, 7],
        // keeping 5 passes and switching to 7 fails.
        Long modifyGroup = (Long) curMap.get("usergroup");

        if (modifyGroup != null && modifyGroup.equals(usergroupObj.getLong("id"))) {

        } else {

            List<Long> selectedOrgIdList = (List<Long>) curMap
                    .get("selectedUserGroupIdList");
            if (selectedOrgIdList.contains(usergroupObj.getLong("id"))) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("该用户组已存在于分配规则中。",
                                "DisRuleOrgUserInput_10", "ssc-task-formplugin", new Object[0])
                );
                return false;
            }
        }

        return true;
    }

    /**
     * 显示组织选择框
     */
    private void showSelecteOrgF7() {
        String sscIdStr = (String) this.getView().getFormShowParameter().getCustomParam("sscid");
        // The shared-center id is parsed with Long.parseLong, so it must be a numeric string; the
        // helper builds the organization list for that center.
        ListShowParameter lsp = OrgF7ViewShowHelper.buildOrgShowFormParameter(true, null,
                Long.valueOf(Long.parseLong(sscIdStr)));

        List<Long> orgUserList = getEntryCardInfo();
        // Current rows are preselected so that reopening the picker shows the existing range
        // instead of an empty selection.
        if (orgUserList.size() > 0) {
            lsp.setSelectedRows(orgUserList.toArray());
        }

        // closedCallBack matches this action id to rebuild the entry from the selection.
        lsp.setCloseCallBack(new CloseCallBack(this, "orgrangeSelected"));
        this.getView().showForm(lsp);
    }

    /**
     * @param e
     *            ClosedCallBackEvent事件参数
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // A null return means the picker closed without a selection, so the existing rows are
        // kept.
        if (e.getReturnData() == null) {
            return;
        }

        if (e.getActionId().equals("orgrangeSelected")) { // 责任组织选择回调
            List<Long> disOrgIdList = getSelectedOrgIDs(e);
            buildOrgEntryCardByDisOrgIDs(disOrgIdList);
        }
    }

    /**
     * 根据组织ID重建组织分录
     * 
     * @param disOrgIdList
     */
    private void buildOrgEntryCardByDisOrgIDs(final List<Long> disOrgIdList) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Existing rows are deleted first so the selection replaces the range instead of appending
        // to it. Duplicate ids in the list would produce duplicate rows.
        model.deleteEntryData("entryentity");
        // Rows are created as one batch between beginInit and endInit, and updateView then pushes
        // the rebuilt entry to the client.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("orgname");

        for (long dptID : disOrgIdList) {
            // Each new row fills only the "orgname" base-data field with the organization id.
            vs.addRow(new Object[] { dptID });
        }
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();

        this.getView().updateView("entryentity");
    }

    /**
     * 根据返回事件，获取选中组织ID
     * 
     * @param e
     * @return
     */
    private List<Long> getSelectedOrgIDs(ClosedCallBackEvent e) {
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) e
                .getReturnData();
        List<Long> orgIdList = new ArrayList<Long>();

        for (ListSelectedRow row : returnData) {
            // The primary key of each selected list row is taken as an organization id, kept in
            // selection order.
            Long id = (Long) row.getPrimaryKeyValue();
            orgIdList.add(id);
        }
        return orgIdList;
    }

    /**
     * 当界面发生数据改变时，退出提示确认框
     */
    public void closed() {
        IDataModel model = this.getModel();
        // A confirmation is needed when the remark differs from its cached value or when the model
        // reports any data change.
        if (ischangeremark() || model.getDataChanged()) {

            {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
                        "continue_close", this);
                Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                        ResManager.loadKDString("返回编辑", "DisRuleOrgUserInput_5", "ssc-task-formplugin", new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                        ResManager.loadKDString("直接退出", "DisRuleOrgUserInput_6", "ssc-task-formplugin", new Object[0]));
                MessageBoxOptions options = MessageBoxOptions.OKCancel;
                String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？",
                        "DisRuleOrgUserInput_7", "ssc-task-formplugin", new Object[0])
                        + "\r\n" +
                        ResManager.loadKDString("检测到您有更改的内容，确定不保存直接退出？若不保存，将丢失这些更改。",
                                "DisRuleOrgUserInput_9", "ssc-task-formplugin", new Object[0]);

                // The callback id "continue_close" routes the user's answer to confirmCallBack.
                this.getView().showConfirm(msg, "", options, ConfirmTypes.Save,
                        confirmCallBacks, btnNameMaps);
            }
        } else {
            closeView();
        }
    }

    /**
     * 确认和取消按钮回调函数
     * 
     * @param e
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent e) {
        // Only a Yes result closes the form; any other answer leaves the user in the dialog.
        if (e.getResult() == MessageBoxResult.Yes) {
            closeView();
        }
    }

    /**
     * 退出界面
     */
    public void closeView() {
        this.getView().close();
    }

    /**
     * 判断备注是否改变，是否需要提示退出界面信息
     * 
     * @return
     */
    private boolean ischangeremark() {
        String remark1 = this.getModel().getValue("remark1").toString();
        String remark = this.getPageCache().get("remark");

        // Both values empty means unchanged; otherwise the non-empty side is compared with the
        // other. For example, a cached "a" with a field value of "a" gives false, while a new rule
        // with no cached remark and a field value of "b" gives true.
        if (StringUtils.isEmpty(remark1) && (StringUtils.isEmpty(remark))) {
            return false;
        } else {
            if (StringUtils.isEmpty(remark1)) {
                return !remark.equals(remark1);
            } else {
                return !remark1.equals(remark);
            }
        }
    }

    /**
     * 用户组插件
     */
    @Override
    public void beforeF7Select(final BeforeF7SelectEvent e) {
        String sscIdStr = (String) this.getView().getFormShowParameter().getCustomParam("sscid");
        BasedataEdit edit = (BasedataEdit) e.getSource();
        String key = edit.getKey();

        // Only the user group field is handled: its list shows enabled groups only and receives
        // the shared-center id under the custom parameter "sscId".
        if ("usergroup".equals(key)) {
            e.addCustomQFilter(new QFilter("enable", "=", EnableStatusEnum.Enable.getValue()));
            e.getFormShowParameter().getCustomParams().put("sscId", sscIdStr);
        }
    }

}

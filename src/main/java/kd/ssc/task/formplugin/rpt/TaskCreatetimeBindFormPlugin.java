/*
 * Form plugin for a task record: when the save toolbar item is clicked it copies the task create
 * time into the create time field, and it narrows the match-rule and user-group lookups to the
 * selected shared service center. After a successful save operation it sends an UPDATE sync event
 * carrying the form id, the center id and the task id.
 */
package kd.ssc.task.formplugin.rpt;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.ssc.eventSend.core.SscEventDistributor;
import kd.ssc.eventSend.entity.DataChangeTypeEnum;

public class TaskCreatetimeBindFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String TOOLBARKEY = "tbmain";

    private static final String SAVEBARKEY = "bar_save";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item clicks arrive per toolbar, so the whole main toolbar is registered and
        // beforeItemClick then picks out the save item by its key.
        this.addItemClickListeners(new String[]{TOOLBARKEY});
        // This plugin is the single F7 listener for both lookup fields, and beforeF7Select tells
        // them apart by control key.
        BasedataEdit rule = this.getControl("matchrule");
        rule.addBeforeF7SelectListener(this);
        BasedataEdit userGroup = this.getControl("usergroup");
        userGroup.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // This runs before the save operation itself, so the copied value is part of what gets
        // saved. A null task create time leaves create time as it was.
        if (StringUtils.equals(SAVEBARKEY, evt.getItemKey())) {
            //点击保存按钮时赋值
            IDataModel model = this.getModel();
            Date taskCreateTime = (Date) model.getValue("taskcreatetime");
            if (taskCreateTime != null) {
                //点击保存按钮时赋值
                model.setValue("createtime", model.getValue("taskcreatetime"));
            }

        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        String key = ((BasedataEdit) e.getSource()).getKey();
        if ("matchrule".equals(key)) {
            addMatchRuleFilter(e);
        } else if ("usergroup".equals(key)) {
            DynamicObject sscDo = (DynamicObject)this.getModel().getValue("sscid");
            if (sscDo != null) {
                String sscId = sscDo.getString("id");
                // The user-group lookup gets the center id only as a custom parameter, not as a
                // filter. With no center selected, nothing is passed.
                e.getFormShowParameter().setCustomParam("sscId", sscId);
            }
        }
    }


    private void addMatchRuleFilter(BeforeF7SelectEvent e) {
        Object ssc = this.getModel().getValue("sscid");
        if (ssc == null) {
            return;
        }
        Object sscId = ((DynamicObject) ssc).getPkValue();
        // A primary key of 0 is treated like no center, so the lookup opens without the center
        // filter.
        if (sscId == null || Long.parseLong(sscId + "") == 0) {
            return;
        }

        // Adding to the list filter of the lookup's show parameter limits the selectable rules to
        // those whose ssccenter equals the current center.
        List<QFilter> qFilters = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters();
        qFilters.add(new QFilter("ssccenter", "=", sscId));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // A missing or failed result skips the sync event.
        if (e.getOperationResult() == null || !e.getOperationResult().isSuccess()) {
            return;
        }
        String operateKey = e.getOperateKey();
        if ("save".equals(operateKey)) {
            String formId = getView().getFormShowParameter().getFormId();
            Long taskId = (Long) getModel().getValue("id");
            DynamicObject sscDo = (DynamicObject) getModel().getValue("sscid");
            long sscId = sscDo.getLong("id");
            SscEventDistributor.taskSyncData(formId, DataChangeTypeEnum.UPDATE, sscId, taskId);
        }

    }


}

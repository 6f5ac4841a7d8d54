/*
 * Records a rescan opinion against one or more tasks, or hands that opinion back to the calling
 * form. When the OK button is clicked, the opinion must not be empty. Each task id passed in by
 * the opener then gets its state set to RESCAN and the opinion saved as its inner message. A
 * state-change log row is also written with the task's bill type and task type, the current user
 * and the current time. The toolbar path (itemClick) writes nothing to the database: it returns
 * the opinion to the parent form. Cancel on either path just closes the view.
 */
package kd.ssc.task.formplugin;

import java.sql.Timestamp;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.ssc.enums.TaskStateEnum;

public class RescanFormPlugin extends AbstractFormPlugin implements ClickListener, ItemClickListener {

  @Override
  public void initialize() {
    // Both buttons must register this plugin as their click listener, or click() is never called
    // for them.
    Button btn = this.getView().getControl("btncancel");
    btn.addClickListener(this);
    btn = this.getView().getControl("btnok");
    btn.addClickListener(this);
  }

  @Override
  public void click(EventObject evt) {
    Control c = (Control) evt.getSource();
    if ("btnok".equalsIgnoreCase(c.getKey())) {
      String rescanmsg = (String) this.getModel().getValue("rescanmsg");
      // An empty or missing opinion stops the dialog before any task is touched, so tasks are
      // never updated without an opinion.
      if (StringUtils.isEmpty((String) this.getModel().getValue("rescanmsg"))) {
        this.getView().showMessage(
            ResManager.loadKDString("请填写处理意见。", "RescanFormPlugin_0", "ssc-task-formplugin",
                new Object[0]));
        return;
      }
      FormShowParameter fsp = getView().getFormShowParameter();
      // The opening form must supply selectedRowIds as a list. Each element is turned into a task
      // id through its text form, for example "1024" becomes 1024L.
      List<Object> selectedRowIds = (List<Object>) fsp.getCustomParam("selectedRowIds");
      for (Object selectedRowId : selectedRowIds) {
        Long taskid = Long.valueOf(selectedRowId.toString());
        // For each task, its state and message are changed before the log row is written from the
        // same opinion text.
        updateTaskMsg(rescanmsg, taskid);
        insertStateChange(rescanmsg, taskid);
      }
      this.getView().close();
    } else if ("btncancel".equalsIgnoreCase(c.getKey())) {
      this.getView().close();
    }
  }

  /**
   * 退回原因
   */
  private void updateTaskMsg(String msg, Long taskId) {
    ORM orm = ORM.create();
    DynamicObject obj = orm.newDynamicObject("task_task");
    QFilter filter = new QFilter("id", "=", taskId);
    QFilter[] filters = {filter};
    // Only id, innerMsg and state are loaded, and the first matching row is updated. The task id
    // must exist, because the code reads row 0 without checking.
    DynamicObjectCollection collection = orm.query("task_task", "id, innerMsg, state", filters);
    obj = collection.get(0);
    obj.set("state", TaskStateEnum.RESCAN.getValue());
    obj.set("innerMsg", msg);
    orm.update(obj);
  }

  /**
   * 生成回退日志
   **/
  private void insertStateChange(String rescanmsg, Long taskId) {

    // The task is read again through a dataset query to get its billtype and tasktypeid for the
    // log row. The same existence precondition holds.
    DynamicObjectCollection col = getDataTasklist(taskId);
    long billtypeid = (Long) (col.get(0)).get("billtype");//取出billtype
    long tasktypeid = (Long) (col.get(0)).get("tasktypeid");//取出tasktypeid

    Timestamp changetime = new Timestamp(System.currentTimeMillis());
    // The operator is the current request user, whose id is parsed from text into a long.
    long operatorid = Long.parseLong(RequestContext.get().getUserId());
    ORM orm = ORM.create();
    DynamicObject stateChangeobj = orm.newDynamicObject("task_statechange");
    stateChangeobj.set("message", rescanmsg);
    stateChangeobj.set("operatorid", operatorid);
    // The operation code is stored as the string "5" and is not taken from an enum here.
    stateChangeobj.set("operation", "5");
    stateChangeobj.set("changetime", changetime);
    stateChangeobj.set("jobid", taskId);
    stateChangeobj.set("tasktype", tasktypeid);
    stateChangeobj.set("billtype", billtypeid);
    orm.insert(stateChangeobj);
  }

  private DynamicObjectCollection getDataTasklist(Long pkid) {
    ORM orm = ORM.create();
    QFilter filter = new QFilter("id", "=", pkid);
    QFilter[] filters = {filter};
    // The try-with-resources block closes the DataSet once it has been turned into a collection,
    // and the returned collection is used after that.
    try (DataSet dataset = orm.queryDataSet("tasklist", "task_task",
        "billtype,oprt,billid,pooltype,state,subject,tasktypeid,bizdata_tag", filters)) {
      return ORMUtil.toDynamicObjectCollection(dataset, "task_task");
    }
  }

  @Override
  public void itemClick(ItemClickEvent evt) {
    // This is the toolbar variant: on OK it passes the opinion back to the parent instead of
    // updating tasks.
    Control c = (Control) evt.getSource();
    if ("btnok".equalsIgnoreCase(c.getKey())) {
      this.getView().returnDataToParent(getCurrentSelector());
      this.getView().close();
    } else if ("btncancel".equalsIgnoreCase(c.getKey())) {
      this.getView().close();
    }
  }

  /**
   * The returned map has a single key, rescanmsg, which holds the current field value. That value
   * may be null if nothing was entered.
   */
  private Map<String, Object> getCurrentSelector() {
    Map<String, Object> ret = new HashMap<String, Object>();
    ret.put("rescanmsg", (String) this.getModel().getValue("rescanmsg"));
    return ret;
  }
}

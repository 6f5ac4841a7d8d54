/*
 * Fills the entry grid "entryentity" with task state-change records for the bill id given by the
 * opener. This runs before data binding. The current and history state-change entities are queried
 * with the same bill and operation filter. Their rows are merged into one collection, sorted
 * newest first with missing times last, and mapped into TaskStateChangeGrid rows. One grid row is
 * then created per record and six fields are set on it by index.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.enums.DisplayOperationEnum;
import kd.ssc.task.util.ObjectCloneUtil;

/**
 * 按单据显示任务状态变更记录
 */
public class StateChangesByBillPlugin extends AbstractBillPlugIn {

    /**
     * The live and history entities are read with identical fields and filters, so their rows can
     * be merged into one collection.
     */
    private static final String TASK_STATE_META = "task_statechange";
    private static final String TASK_STATE_HIS_META = "task_statechangehis";

    @Override
    public void beforeBindData(EventObject e) {
        // Running before binding puts the rows into the model before the form is displayed.
        showStateChange();
    }

    /**
     * 加载FORM，显示记录
     */
    private void showStateChange() {
        List<TaskStateChangeGrid> gridList = getStateTraceData();
        setStateGridData(gridList);
    }

    private List<TaskStateChangeGrid> getStateTraceData() {
        List<TaskStateChangeGrid> gridList = new ArrayList<>();

        DynamicObjectCollection stateColl = getJobStateChangeTraceData(false);
        DynamicObjectCollection hisStateColl = getJobStateChangeTraceData(true);
        // History rows are appended to the live rows. Because of the sort below, where a row came
        // from has no effect on its position.
        stateColl.addAll(hisStateColl);

        // 按变更时间降序排列，空值排在后面
        stateColl.sort((o1, o2) -> {
            // Both dates null compare as equal, and a null date sorts after any real date.
            // Otherwise the arguments are swapped, so 10:00 sorts before 09:00.
            Date date1 = o1.getDate("changetime");
            Date date2 = o2.getDate("changetime");

            if (date1 == null && date2 == null) {
                return 0;
            } else if (date1 == null) {
                return 1;
            } else if (date2 == null) {
                return -1;
            } else {
                return date2.compareTo(date1);
            }
        });

        buildStateChangeGrid(gridList, stateColl);
        return gridList;
    }

    private DynamicObjectCollection getJobStateChangeTraceData(boolean isQueryHis) {
        // The opener must pass billId as a String. The same value filters both queries.
        String billId = (String) this.getView().getFormShowParameter().getCustomParam("billId");
        QFilter billIdFilter = new QFilter("billid", "=", billId);
        // Only operations listed by DisplayOperationEnum.getValues are shown.
        QFilter opFilter = new QFilter("operation", "in", DisplayOperationEnum.getValues());
        QFilter[] taskStateFilters = {billIdFilter, opFilter};
        String entityName = isQueryHis ? TASK_STATE_HIS_META : TASK_STATE_META;
        try (DataSet taskStateChangeDS = QueryServiceHelper.queryDataSet(
                "kd.ssc.task.formplugin.StateChangesByBillPlugin.getJobStateChangeTraceData",
                entityName, "jobid,operation,message,innermsg,operatorid,changetime,tasktype.name", taskStateFilters,
                null)) {
            // History rows are converted with the task_statechange type too, which keeps both
            // collections in the same shape for addAll.
            return ORMUtil.toDynamicObjectCollection(taskStateChangeDS, "task_statechange");
        }
    }

    /**
     * 填充数据到表单
     */
    private void setStateGridData(List<TaskStateChangeGrid> gridList) {
        IDataModel dataModel = this.getModel();
        // With no records, the grid is left without rows.
        if (gridList.size() == 0) {
            return;
        } else {
            // All rows are created first and then filled by index, so row i shows gridList element
            // i and the grid keeps the sorted order.
            dataModel.batchCreateNewEntryRow("entryentity", gridList.size());
            int size = gridList.size();
            for (int i = 0; i < size; i++) {
                TaskStateChangeGrid taskStateChangeGrid = gridList.get(i);
                dataModel.setValue("taskname", taskStateChangeGrid.getTaskName(), i);
                dataModel.setValue("operation", taskStateChangeGrid.getHandleType(), i);
                dataModel.setValue("handleopinion", taskStateChangeGrid.getHandleMessage(), i);
                dataModel.setValue("descriptionrecord", taskStateChangeGrid.getInnermsg(), i);
                // The operator id is kept as text in the grid object and parsed to Long only when
                // the value is set on the model.
                dataModel.setValue("billhandler", Long.valueOf(taskStateChangeGrid.getOperatorid()), i);
                dataModel.setValue("processingtime", taskStateChangeGrid.getHandleTime(), i);
            }

        }
    }

    private void buildStateChangeGrid(List<TaskStateChangeGrid> gridList, DynamicObjectCollection stateColl) {
        for (DynamicObject taskStateChangeDyobj : stateColl) {
            TaskStateChangeGrid taskStateChangeGrid = new TaskStateChangeGrid();
            // 库中的字符串"null"按空值显示
            taskStateChangeGrid.setTaskName(
                    "null".equals(taskStateChangeDyobj.getString("tasktype.name")) ? "" : taskStateChangeDyobj.getString("tasktype.name"));
            // The operation code is copied unchanged; only task name and inner message get the
            // "null" replacement.
            taskStateChangeGrid.setHandleType(taskStateChangeDyobj.getString("operation"));
            taskStateChangeGrid.setHandleMessage(taskStateChangeDyobj.getString("message"));
            taskStateChangeGrid.setInnermsg(
                    "null".equals(taskStateChangeDyobj.getString("innermsg")) ? "" : taskStateChangeDyobj.getString("innermsg"));
            taskStateChangeGrid.setOperatorid(taskStateChangeDyobj.getString("operatorid"));
            // The change time goes through the cloning setter. The getter used when filling the
            // grid also clones it.
            taskStateChangeGrid.setHandleTime(taskStateChangeDyobj.getDate("changetime"));
            gridList.add(taskStateChangeGrid);
        }
    }

    /**
     * 状态变更记录的表格行数据
     */
    private static class TaskStateChangeGrid {
        private String taskName;
        private String handleType;
        private String handleMessage;
        private String innermsg;
        private String operatorid;
        private Date handleTime;

        public Date getHandleTime() {
            return (Date)ObjectCloneUtil.cloneObject(handleTime);
        }
        public void setHandleTime(Date handleTime) {
            this.handleTime = (Date)ObjectCloneUtil.cloneObject(handleTime);
        }
        public String getTaskName() {
            return taskName;
        }
        public void setTaskName(String taskName) {
            this.taskName = taskName;
        }
        public String getHandleType() {
            return handleType;
        }
        public void setHandleType(String handleType) {
            this.handleType = handleType;
        }
        public String getHandleMessage() {
            return handleMessage;
        }
        public void setHandleMessage(String handleMessage) {
            this.handleMessage = handleMessage;
        }
        public String getInnermsg() {
            return innermsg;
        }
        public void setInnermsg(String innermsg) {
            this.innermsg = innermsg;
        }
        public String getOperatorid() {
            return operatorid;
        }
        public void setOperatorid(String operatorid) {
            this.operatorid = operatorid;
        }


    }
}

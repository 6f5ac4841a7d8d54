/*
 * Allocation rule as the engine reads it. Identity, shared centre and task type are fixed in the
 * constructor. The two lists start empty and are filled through their getters, which hand out the
 * live lists themselves.
 */
package kd.ssc.task.dis;

import java.util.ArrayList;
import java.util.List;

/**
 * 分配规则：共享中心、任务类型、业务单据条件和用户组组织范围
 */
public class CusDisrulePojo {
    private long id;
    private String number;
    private long sscId;
    private long taskTypeId;
    private List<BillTypeCusFilterPojo> billTypeCusFilterList = new ArrayList<>();
    /**
     * Distribution4DifferentSSC.match tries these groups in list order and stops at the first one
     * that yields a handler, so the order acts as a priority.
     */
    private List<OrgSetUserGroupPojo> orgSetUserGroupPojoList = new ArrayList<>();

    public CusDisrulePojo(long id, String number, long sscId, long taskTypeId) {
        this.id = id;
        this.number = number;
        this.sscId = sscId;
        this.taskTypeId = taskTypeId;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public long getSscId() {
        return sscId;
    }

    public long getTaskTypeId() {
        return taskTypeId;
    }

    public List<BillTypeCusFilterPojo> getBillTypeCusFilterList() {
        return billTypeCusFilterList;
    }

    public List<OrgSetUserGroupPojo> getOrgSetUserGroupPojoList() {
        return orgSetUserGroupPojoList;
    }
}

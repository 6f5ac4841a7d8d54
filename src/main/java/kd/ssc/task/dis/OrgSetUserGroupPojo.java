/*
 * User group of an allocation rule, with its organisation set and enable flag; the constructor
 * replaces the empty default set with the exact set instance passed in.
 */
package kd.ssc.task.dis;

import java.util.HashSet;
import java.util.Set;

/**
 * 分配规则中的一个用户组及其组织范围
 */
public class OrgSetUserGroupPojo {
    private long group;
    private Set<Long> orgSet = new HashSet<>();
    private boolean enable;

    public OrgSetUserGroupPojo(long group, Set<Long> orgSet, boolean enable) {
        this.group = group;
        this.orgSet = orgSet;
        this.enable = enable;
    }

    public long getGroup() {
        return group;
    }

    public Set<Long> getOrgSet() {
        return orgSet;
    }

    public boolean isEnable() {
        return enable;
    }
}

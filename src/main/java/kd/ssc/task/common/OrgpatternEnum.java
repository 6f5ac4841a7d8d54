/*
 * Names the organisation forms by their numeric ids, 1 to 3; getValue returns the int id to
 * compare with the orgpattern field.
 */
package kd.ssc.task.common;

/**
 * 组织形态（bos_org.orgpattern 的id）
 */
public enum OrgpatternEnum {
    /** 集团 */
    Group(1),
    /** 公司 */
    Company(2),
    /** 分公司 */
    BranchCompany(3);

    private final int value;

    OrgpatternEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

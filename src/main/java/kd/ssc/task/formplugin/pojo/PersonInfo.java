/*
 * Plain holder for one person on the work calendar: user id, name, phone, time zone number and a
 * work status flag, all filled through setters.
 */
package kd.ssc.task.formplugin.pojo;

/**
 * 工作日历中的人员
 */
public class PersonInfo {

    private Long uid;

    private String userName;

    private String phone;

    private String timeZoneNumber;

    /**
     * workStatus is a primitive boolean, so it is false until set; its getter uses the get prefix
     * rather than is.
     */
    private boolean workStatus;

    public Long getUid() {
        return uid;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setTimeZoneNumber(String timeZoneNumber) {
        this.timeZoneNumber = timeZoneNumber;
    }

    public boolean getWorkStatus() {
        return workStatus;
    }

    public void setWorkStatus(boolean workStatus) {
        this.workStatus = workStatus;
    }
}

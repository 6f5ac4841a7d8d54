// Stand-in of the host platform's API (kd.bos.*), not the host: one operation-log entry.
package kd.bos.log.api;

public class OpLogAppInfo extends AppLogInfo {
    private String bizAppID;
    private String bizObjID;
    private String opName;
    private String opDescription;
    private String formId;

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    @Override
    public String toString() {
        return bizObjID + " " + opName + ": " + opDescription;
    }
    /** The operation's key and its name in the current language. */
    public void setOpName(String opKey, kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge name) {
        this.opName = name.getDescription();
    }

    /** The description in the current language, its placeholders filled with the arguments. */
    public void setOpDesc(kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge desc, String[] args) {
        this.opDescription = String.format(desc.getDescription(), (Object[]) args);
    }
}

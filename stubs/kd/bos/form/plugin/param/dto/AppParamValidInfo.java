// Stand-in of the host platform's API (kd.bos.*), not the host: which parameter-form item an
// operation checks.
package kd.bos.form.plugin.param.dto;

public class AppParamValidInfo {
    private String itemKey;

    public String getItemKey() {
        return itemKey;
    }

    public void setItemKey(String itemKey) {
        this.itemKey = itemKey;
    }
}

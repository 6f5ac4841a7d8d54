// Stand-in of the host platform's API (kd.bos.*), not the host: what a form is opened with.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private String formId;
    private String appId;
    private String caption;
    private String pageId;
    private String parentPageId;
    private Map<String, Object> customParams = new LinkedHashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private OperationStatus status = OperationStatus.ADDNEW;

    private boolean hasRight;

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /** The permission item the page was opened with (none when opened by the runner). */
    public String getPermissionItemId() {
        return permissionItemId;
    }

    private String permissionItemId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    private boolean showTitle;

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    /** The given map becomes the parameters, as in the host: later changes to it show in the form. */
    public void setCustomParams(Map<String, Object> params) {
        customParams = params;
    }

    /** A show parameter from a map: "formId" names the form, other keys become custom parameters. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> para) {
        FormShowParameter p = new FormShowParameter();
        for (Map.Entry<String, Object> e : para.entrySet()) {
            if ("formId".equals(e.getKey())) {
                p.setFormId((String) e.getValue());
            } else {
                p.setCustomParam(e.getKey(), e.getValue());
            }
        }
        return p;
    }

    /** The parameter the form is shown with (this one). */
    public FormShowParameter getShowParameter() {
        return this;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return formId + (customParams.isEmpty() ? "" : " " + customParams) + " " + openStyle.getShowType();
    }

    private final java.util.List<String> custPlugins = new java.util.ArrayList<>();

    /** A plugin the host adds to the shown page. */
    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }
}

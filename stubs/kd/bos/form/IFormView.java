// Stand-in of the host platform's API (kd.bos.*), not the host: a form on the screen. It keeps what
// the plugins set (values, visibility, enabled and locked state, captions), records messages,
// confirmations and forms shown, and writes each of these to a log that the runner prints.
package kd.bos.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class IFormView implements kd.bos.mvc.form.FormView {
    private final FormShowParameter parameter;
    private final IDataModel model;
    private final IPageCache pageCache = new IPageCache();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    public final Map<String, Boolean> visible = new HashMap<>();
    public final Map<String, Boolean> enabled = new HashMap<>();
    public final List<String> log = new ArrayList<>();
    public final List<FormShowParameter> shown = new ArrayList<>();
    private IFormView parent;
    private Object returnData;
    private boolean closed;

    public IFormView(FormShowParameter parameter) {
        this.parameter = parameter;
        this.model = new kd.bos.entity.datamodel.AbstractFormDataModel(this, parameter.getFormId()) {
        };
        if (parameter.getPageId() == null) {
            parameter.setPageId("page" + System.identityHashCode(this));
        }
        PAGES.put(parameter.getPageId(), this);
    }

    /** The forms open in this run by page id. */
    private static final Map<String, IFormView> PAGES = new HashMap<>();

    public IFormView getViewNoPlugin(String pageId) {
        return PAGES.get(pageId);
    }

    public void log(String line) {
        log.add(line);
        stub.Host.shown(this, line);
    }

    public void addPlugin(AbstractFormPlugin plugin) {
        plugins.add(plugin);
        plugin.setView(this);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public void firePropertyChanged(PropertyChangedArgs e) {
        for (AbstractFormPlugin p : plugins) {
            p.propertyChanged(e);
        }
    }

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public String getPageId() {
        return parameter.getPageId();
    }

    public String getEntityId() {
        return parameter.getFormId();
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = stub.Controls.create(parameter.getFormId(), key);
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    public IFormView getParentView() {
        return parent;
    }

    public void setParentView(IFormView parent) {
        this.parent = parent;
    }

    public void setVisible(Boolean value, String... keys) {
        for (String k : keys) {
            visible.put(k, value);
        }
        log("visible " + value + " " + Arrays.toString(keys));
    }

    public void setEnable(Boolean value, String... keys) {
        for (String k : keys) {
            enabled.put(k, value);
        }
        log("enable " + value + " " + Arrays.toString(keys));
    }

    public void setEnable(Boolean value, int row, String... keys) {
        for (String k : keys) {
            enabled.put(k + "[" + row + "]", value);
        }
        log("enable " + value + " row " + row + " " + Arrays.toString(keys));
    }

    public void showErrorNotification(String msg) {
        log("error: " + msg);
    }

    public void showTipNotification(String msg) {
        log("tip: " + msg);
    }

    public void showTipNotification(String msg, int delay) {
        showTipNotification(msg);
    }

    public void showSuccessNotification(String msg) {
        log("success: " + msg);
    }

    public void showSuccessNotification(String msg, int delay) {
        showSuccessNotification(msg);
    }

    public void showMessage(String msg) {
        log("message: " + msg);
    }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        log("confirm " + (listener == null ? "" : listener.getCallBackId()) + ": " + msg);
    }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(msg, options, listener);
    }

    public void showForm(FormShowParameter p) {
        shown.add(p);
        log("show form " + p);
        // The shown page gets its own view (registered by page id), without plugins.
        if (p.getPageId() == null || PAGES.get(p.getPageId()) == null) {
            IFormView page = new IFormView(p);
            page.setParentView(this);
            // A bill shown by its primary key opens with that row loaded.
            if (p instanceof kd.bos.bill.BillShowParameter && ((kd.bos.bill.BillShowParameter) p).getPkId() != null
                    && String.valueOf(((kd.bos.bill.BillShowParameter) p).getPkId()).matches("\\d+")
                    && stub.Store.hasEntity(p.getFormId())) {
                kd.bos.dataentity.entity.DynamicObject row = stub.Orm.loadSingle(p.getFormId(), ((kd.bos.bill.BillShowParameter) p).getPkId());
                if (row != null) {
                    page.getModel().setDataEntity(row);
                }
            }
        }
    }

    /** The open form with that page id (null when none is open). */
    public IFormView getView(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    /** A confirmation with details and own button captions (result value -> caption). */
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(msg + (detail == null || detail.isEmpty() ? "" : " " + detail) + " " + buttonNames, options, listener);
    }

    /**
     * Does nothing in this stub, whereas the host sends the named controls' current state to the
     * client.
     */
    public void updateView(String... keys) {
    }

    /**
     * Empty in this stub as well, while the host pushes the whole form's current state to the
     * client.
     */
    public void updateView() {
    }

    /**
     * This stub only sets the closed flag and logs the call; the host also closes the page on the
     * client.
     */
    public void close() {
        closed = true;
        log("close");
    }

    public void returnDataToParent(Object data) {
        returnData = data;
        log("return " + stub.Show.text(data));
    }

    /**
     * This stub only logs the key; the host runs the named operation with its plugins and
     * validations.
     */
    public void invokeOperation(String operateKey) {
        log("invoke " + operateKey);
    }

    public void openUrl(String url) {
        log("open url " + url);
    }

    private final List<String> clientCallBacks = new ArrayList<>();

    /** Asks the client to call clientCallBack(name) after the delay; the runner's step "clientCallBack" does it. */
    public void addClientCallBack(String name, int milliseconds) {
        clientCallBacks.add(name);
        log("client call-back " + name);
    }

    public void scrollIntoView(String key) {
        log("scroll into view " + key);
    }

    /** Pushes the actions of another view (e.g. the assist page) to the client. */
    public void sendFormAction(IFormView view) {
        log("send form action " + (view == null ? null : view.getEntityId()));
    }

    /** The app that serves a page: the page's form app, or this form's. */
    @Override
    public String getServiceAppId(String pageId) {
        IFormView page = pageId == null ? null : PAGES.get(pageId);
        String app = page == null ? null : page.getFormShowParameter().getAppId();
        return app != null ? app : parameter.getAppId();
    }

    @Override
    public IClientViewProxy getClientProxy() {
        return new IClientViewProxy(this);
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) getPageCache();
        }
        return type == IClientViewProxy.class ? (T) getClientProxy() : null;
    }

    public void showConfirm(String title, String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(title + ": " + msg, options, listener);
    }

    public void showMessage(String msg, String detail, MessageTypes type) {
        log("message: " + msg + ": " + detail);
    }

    public void showOperationResult(kd.bos.entity.operate.result.OperationResult result) {
        log("operation result " + result);
    }

    public void showConfirm(String msg, MessageBoxOptions options) {
        showConfirm(msg, options, (ConfirmCallBackListener) null);
    }

    public void updateControlMetadata(String key, Map<String, Object> meta) {
        log("control " + key + " " + stub.Show.text(meta));
    }
    /** Reloads the page (a report queries again). */
    public void refresh() {
        log("refresh");
    }
}

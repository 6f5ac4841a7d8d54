// Stand-in of the host platform's API (kd.bos.*), not the host: the data app's smart (insight) panel. A
// subclass names the task and bill the panel is for; sendInvoke asks the data app to run its insight schemas
// on the bill: the scenario's reply "AISmartPanel.sendInvoke" is the answer, shown on the panel's log.
package kd.bos.ext.data.idi.formplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AISmartPanelPlugin extends AbstractFormPlugin {

    protected void sendInvoke(DynamicObject bill, List<String> schemaNumbers) {
        Object reply = stub.Host.reply("AISmartPanel.sendInvoke", new Object[] {bill, schemaNumbers});
        getView().log("insight " + schemaNumbers + " on " + (bill == null ? null : bill.getPkValue()) + ": " + reply);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
    }

    /** The parameters the panel sends with an insight request: the task the insight adjusts and its source. */
    protected Map<String, Object> achieveCustomParamMap() {
        Map<String, Object> params = new HashMap<>(4);
        params.put("adjustTaskId", getAdjustTaskId());
        params.put("adjustSource", getAdjustSource());
        params.put("isApproval", isApproval());
        return params;
    }

    public String getBillPageId() {
        return null;
    }

    protected boolean needRefreshBtn() {
        return true;
    }

    protected String getAdjustTaskId() {
        return null;
    }

    protected String getAdjustSource() {
        return null;
    }

    protected boolean isApproval() {
        return false;
    }

    protected boolean isSSCTask() {
        return false;
    }
}

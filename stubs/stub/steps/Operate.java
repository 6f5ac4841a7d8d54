// Part of the host stand-in, not the host: {"operate": key, "type": "Save", "success": true} runs an operation
// like "operation", with the host's operate class of that type (kd.bos.entity.operate.<type>, else
// kd.bos.form.operate.<type>; Donothing when none is given): beforeDoOperation, the save of the form's
// row for save/submit, then afterDoOperation with the result.
package stub.steps;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.AbstractOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import stub.Host;
import stub.Orm;
import stub.Step;

public class Operate implements Step {
    @Override
    public void run(Host host, JSONObject step) throws Exception {
        String key = step.getString("operate");
        String type = step.containsKey("type") ? step.getString("type") : "Donothing";
        Class<?> cls;
        try {
            cls = Class.forName("kd.bos.entity.operate." + type);
        } catch (ClassNotFoundException e) {
            cls = Class.forName("kd.bos.form.operate." + type);
        }
        AbstractOperate op = (AbstractOperate) cls.getConstructor(String.class).newInstance(key);
        AbstractFormPlugin plugin = (AbstractFormPlugin) host.target;
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        plugin.beforeDoOperation(before);
        if (before.isCancel()) {
            host.view.log("operation " + key + " cancelled");
            return;
        }
        OperationResult result = new OperationResult();
        DynamicObject data = host.view.getModel().getDataEntity();
        if (("save".equals(key) || "submit".equals(key)) && data.getDynamicObjectType().meta() != null) {
            Orm.save(data);
            result.getSuccessPkIds().add(data.getPkValue());
        }
        if (step.containsKey("success")) {
            result.setSuccess(step.getBooleanValue("success"));
        }
        host.view.log("operation " + key + " " + result);
        plugin.afterDoOperation(new AfterDoOperationEventArgs(op, key, result));
    }
}

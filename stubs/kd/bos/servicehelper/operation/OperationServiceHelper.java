// Stand-in of the host platform's API (kd.bos.*), not the host: runs a bill's own operation. The bill's
// operations belong to the host: the scenario's reply "OperationService.<operationKey>"
// ({"success": false, "message": m}) refuses it; none given: the operation succeeds on the given rows.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Neither executeOperate uses its option or runs the validators and plugins that the platform runs
 * for an operation.
 */
public class OperationServiceHelper {
    /** Operations run in this run: "operationKey entity [ids]". */
    public static final List<String> EXECUTED = new ArrayList<>();

    /** The operation on rows given by primary key; a "delete" that succeeds deletes them. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        EXECUTED.add(operationKey + " " + entityNumber + " " + java.util.Arrays.asList(pks));
        stub.Host.shown(null, "bill operation " + EXECUTED.get(EXECUTED.size() - 1));
        OperationResult result = new OperationResult();
        Map<String, Object> reply = stub.Host.reply("OperationService." + operationKey, new Object[] {entityNumber, pks});
        if (reply != null && Boolean.FALSE.equals(reply.get("success"))) {
            result.setSuccess(false);
            result.setMessage((String) reply.get("message"));
            return result;
        }
        if ("delete".equals(operationKey)) {
            stub.Orm.delete(entityNumber, java.util.Arrays.asList(pks));
        }
        result.getSuccessPkIds().addAll(java.util.Arrays.asList(pks));
        return result;
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : dataEntities) {
            ids.add(o.getPkValue());
        }
        EXECUTED.add(operationKey + " " + entityNumber + " " + ids);
        stub.Host.shown(null, "bill operation " + EXECUTED.get(EXECUTED.size() - 1));
        OperationResult result = new OperationResult();
        Map<String, Object> reply = stub.Host.reply("OperationService." + operationKey, new Object[] {entityNumber, ids});
        if (reply != null && Boolean.FALSE.equals(reply.get("success"))) {
            result.setSuccess(false);
            result.setMessage((String) reply.get("message"));
        } else {
            if ("save".equals(operationKey)) {
                for (DynamicObject o : dataEntities) {
                    stub.Orm.save(o);
                }
                ids.clear();
                for (DynamicObject o : dataEntities) {
                    ids.add(o.getPkValue());
                }
            }
            result.getSuccessPkIds().addAll(ids);
        }
        return result;
    }
}

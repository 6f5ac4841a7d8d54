// Stand-in of the host platform's API (kd.bos.*), not the host: signature checks and saved signatures. A
// bill's check is the scenario's reply "SignService.verifySignById" ({"success", "message"}); none given: no
// check result (null). Saved signatures are kept in SAVED.
package kd.bos.servicehelper.ca;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.ca.VerifySignInfo;

public class SignServiceHelper {
    public static final List<String> SAVED = new ArrayList<>();

    public static VerifySignInfo verifySignById(String entityNumber, String billId) {
        Object reply = stub.Host.reply("SignService.verifySignById", new Object[] {entityNumber, billId});
        return reply == null ? null : JSON.parseObject(JSON.toJSONString(reply), VerifySignInfo.class);
    }

    /**
     * Only records the signature in SAVED; the platform persists it.
     */
    public static void saveSignMessage(String entityNumber, Map signTexts, Map clearTexts) {
        SAVED.add(entityNumber + " " + signTexts + " " + clearTexts);
        stub.Host.shown(null, "signature saved " + SAVED.get(SAVED.size() - 1));
    }

    /** Each bill's check (as verifySignById), for the bills that have one. */
    public static Map<Object, VerifySignInfo> verifySignByIds(String entityNumber, List<Object> billIds) {
        Map<Object, VerifySignInfo> result = new java.util.LinkedHashMap<>();
        for (Object id : billIds) {
            VerifySignInfo info = verifySignById(entityNumber, String.valueOf(id));
            if (info != null) {
                result.put(id, info);
            }
        }
        return result;
    }

    /**
     * Sends the bills to the client for signing: those listed in the scenario's reply "SignService.needSign"
     * ([ids]) need a signature (none given: all do); the request goes as the callback's sign answers.
     */
    public static SignCommandResult sendClientSignCommand(SignCommandParam param) {
        List<Object> need = stub.Host.reply("SignService.needSign", new Object[] {param.getEntityNumber()});
        SignCommandResult result = new SignCommandResult();
        for (kd.bos.dataentity.entity.DynamicObject doc : param.getDocs()) {
            Object pk = doc.getPkValue();
            if (need == null || need.contains(pk) || need.contains(String.valueOf(pk))) {
                result.getNeedPkIds().add(pk);
            } else {
                result.getNotNeedPkIds().add(pk);
            }
        }
        if (!result.getNeedPkIds().isEmpty()) {
            result.setOperationResult(param.getCallback().sign(new kd.bos.entity.operate.result.OperationResult(), param.isClearPin()));
        }
        return result;
    }
}

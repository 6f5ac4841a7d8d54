// Stand-in of the host platform's API (kd.bos.*), not the host: electronic signatures. An entity's scheme is
// the scenario's reply "SignService.getSignScheme" ({"signOperate": json}); none given: no scheme. A digest is
// the row's text hash per bill id.
package kd.bos.ca;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ca.SignScheme;

public class SignService {
    public static SignScheme getSignScheme(String entityNumber) {
        Object reply = stub.Host.reply("SignService.getSignScheme", new Object[] {entityNumber});
        return reply == null ? null : JSON.parseObject(JSON.toJSONString(reply), SignScheme.class);
    }

    public static Map<Object, Object> computeDigests(String entityNumber, DynamicObjectCollection docs) {
        Map<Object, Object> digests = new LinkedHashMap<>();
        for (DynamicObject doc : docs) {
            digests.put(doc.getPkValue(), Integer.toHexString(doc.values().toString().hashCode()));
        }
        return digests;
    }
}

// Stand-in of the host platform's API (kd.bos.*), not the host: a list form's metadata, read from the
// FLISTDATA JSON of its T_META_FORMDESIGN row (control type name -> control JSON).
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import stub.Store;

public class FormMetadataCache {
    public static Map<String, Object> getListMeta(String formNumber) {
        Store.Table t = Store.select("SELECT FLISTDATA FROM T_META_FORMDESIGN WHERE FNUMBER = ?", formNumber);
        if (t.rows.isEmpty() || t.rows.get(0)[0] == null) {
            return null;
        }
        Map<String, Object> meta = new LinkedHashMap<>();
        JSONObject data = JSON.parseObject(t.rows.get(0)[0].toString());
        for (String k : data.keySet()) {
            Object v = data.get(k);
            meta.put(k, v instanceof JSONObject ? ((JSONObject) v).toJSONString() : v);
        }
        return meta;
    }

    /** A form's configuration: a bill form's entity is the form itself in the stand-in. */
    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(formId, formId);
    }
}

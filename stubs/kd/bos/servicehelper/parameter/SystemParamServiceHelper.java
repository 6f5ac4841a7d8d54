// Stand-in of the host platform's API (kd.bos.*), not the host: an app's parameters per organisation, kept in the host table t_bas_appparam
// (FAPPID, FORGID, FKEY, FVALUE); a parameter never set is null.
package kd.bos.servicehelper.parameter;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
    public static Object loadAppParameterFromCache(AppParam param, String key) {
        stub.Store.Table t = stub.Store.select("SELECT FVALUE, FTYPE FROM t_bas_appparam WHERE FAPPID = ? AND FORGID = ? AND FKEY = ?",
                param.getAppId(), param.getOrgId(), key);
        return t.rows.isEmpty() ? null : typed(t.rows.get(0)[0], t.rows.get(0)[1]);
    }

    /** Every parameter of the app for the organisation (key -> value). */
    public static java.util.Map<String, Object> loadAppParameterFromCache(AppParam param) {
        java.util.Map<String, Object> values = new java.util.LinkedHashMap<>();
        for (Object[] r : stub.Store.select("SELECT FKEY, FVALUE, FTYPE FROM t_bas_appparam WHERE FAPPID = ? AND FORGID = ?",
                param.getAppId(), param.getOrgId()).rows) {
            values.put((String) r[0], typed(r[1], r[2]));
        }
        return values;
    }

    /** A 'boolean' parameter's value as a Boolean; others as stored. */
    private static Object typed(Object value, Object type) {
        return "boolean".equals(type) && value != null ? Boolean.valueOf(value.toString()) : value;
    }
}

// Stand-in of the host platform's API (kd.bos.*), not the host: a control read back from its JSON
// ({"_Type_": "BillList", "EntityId": ...}).
package kd.bos.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.list.BillList;

public class ControlTypes {
    public static Object fromJsonString(String json) {
        JSONObject o = JSON.parseObject(json);
        if ("BillList".equals(o.getString("_Type_"))) {
            BillList list = new BillList();
            list.setKey(o.getString("Key"));
            list.setEntityId(o.getString("EntityId"));
            if (o.containsKey("PageRow")) {
                list.setPageRow(o.getIntValue("PageRow"));
            }
            addColumns(list.getItems(), o.getJSONArray("Items"));
            return list;
        }
        // Any `_Type_` other than BillList gives a bare Control that keeps only its key in this
        // stub, while the host builds the control class that the JSON names.
        Control c = new Control();
        c.setKey(o.getString("Key"));
        return c;
    }

    /** Custom control classes registered by plugins. */
    public static final java.util.Set<Class<?>> REGISTERED = new java.util.LinkedHashSet<>();

    public static void register(Class<?> type) {
        REGISTERED.add(type);
    }

    /** List columns ({"_Type_": "ListColumn" or another kd.bos.list column class, "ListFieldKey", "Items"}). */
    private static void addColumns(java.util.List<Control> items, com.alibaba.fastjson.JSONArray json) {
        if (json == null) {
            return;
        }
        for (Object x : json) {
            JSONObject c = (JSONObject) x;
            kd.bos.list.ListColumn col;
            try {
                col = (kd.bos.list.ListColumn) Class.forName("kd.bos.list." + c.getString("_Type_")).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(c.getString("_Type_"), e);
            }
            col.setKey(c.getString("Key"));
            col.setListFieldKey(c.getString("ListFieldKey"));
            if (col instanceof kd.bos.list.MergeListColumn) {
                addColumns(((kd.bos.list.MergeListColumn) col).getItems(), c.getJSONArray("Items"));
            }
            items.add(col);
        }
    }
}

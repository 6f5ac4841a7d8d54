// Stand-in of the host platform's API (kd.bos.*), not the host: form designs are rows of the host table
// T_META_FORMDESIGN (stubs/host-schema.sql); FDATA holds the design as JSON, e.g. a query form's
// {"QueryEntity": {"EntityName": "..."}}.
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.QueryEntity;
import stub.Store;

public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        Store.Table t = Store.select("SELECT FID FROM T_META_FORMDESIGN WHERE FNUMBER = ?", number);
        return t.rows.isEmpty() ? null : String.valueOf(t.rows.get(0)[0]);
    }

    /**
     * The category argument is ignored in this stub, and the result is always an EntityMetadata
     * whose root entity is set only for a query form design; in the host the category chooses
     * which part of the design is read.
     */
    public static Object readMeta(String id, MetaCategory category) {
        Store.Table t = Store.select("SELECT FDATA FROM T_META_FORMDESIGN WHERE FID = ?", id);
        if (t.rows.isEmpty() || t.rows.get(0)[0] == null) {
            return null;
        }
        JSONObject data = JSON.parseObject(t.rows.get(0)[0].toString());
        EntityMetadata meta = new EntityMetadata();
        JSONObject q = data.getJSONObject("QueryEntity");
        if (q != null) {
            QueryEntity e = new QueryEntity();
            e.setEntityName(q.getString("EntityName"));
            meta.setRootEntity(e);
        }
        return meta;
    }

    /**
     * A form's runtime design: FDATA's "Items" ([{"Type": control class, "Id", "Key", "ParentId", "Name", "Hidden",
     * "OperationKey", "DropdownItems": [{"Key", "Title", "OperationKey"}]}]); null when the form has none.
     */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        Store.Table t = Store.select("SELECT FDATA FROM T_META_FORMDESIGN WHERE FID = ?", id);
        if (t.rows.isEmpty() || t.rows.get(0)[0] == null) {
            return null;
        }
        com.alibaba.fastjson.JSONArray items = JSON.parseObject(t.rows.get(0)[0].toString()).getJSONArray("Items");
        if (items == null) {
            return null;
        }
        kd.bos.metadata.form.FormMetadata form = new kd.bos.metadata.form.FormMetadata();
        for (Object o : items) {
            JSONObject item = (JSONObject) o;
            kd.bos.metadata.form.ControlAp<?> ap = newControl(item.getString("Type"));
            ap.setId(item.getString("Id"));
            ap.setKey(item.getString("Key"));
            ap.setParentId(item.getString("ParentId"));
            ap.setName(new kd.bos.dataentity.entity.LocaleString(item.getString("Name")));
            ap.setHidden(item.getBooleanValue("Hidden"));
            if (ap instanceof kd.bos.metadata.form.control.ButtonAp) {
                kd.bos.metadata.form.control.ButtonAp<?> btn = (kd.bos.metadata.form.control.ButtonAp<?>) ap;
                btn.setOperationKey(item.getString("OperationKey"));
                com.alibaba.fastjson.JSONArray dropdown = item.getJSONArray("DropdownItems");
                for (int i = 0; dropdown != null && i < dropdown.size(); i++) {
                    kd.bos.metadata.entity.commonfield.DropdownItem d = new kd.bos.metadata.entity.commonfield.DropdownItem();
                    d.setKey(dropdown.getJSONObject(i).getString("Key"));
                    d.setTitle(new kd.bos.dataentity.entity.LocaleString(dropdown.getJSONObject(i).getString("Title")));
                    d.setOperationKey(dropdown.getJSONObject(i).getString("OperationKey"));
                    btn.getDropdownItems().add(d);
                }
            }
            form.getItems().add(ap);
        }
        return form;
    }

    private static kd.bos.metadata.form.ControlAp<?> newControl(String type) {
        for (String pkg : new String[] {"kd.bos.metadata.form.control.", "kd.bos.metadata.form.mcontrol.",
                "kd.bos.metadata.form.container.", "kd.bos.metadata.form.cardentry.", "kd.bos.metadata.form."}) {
            try {
                return (kd.bos.metadata.form.ControlAp<?>) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // not in this package
            }
        }
        throw new IllegalArgumentException("no control type " + type);
    }
}

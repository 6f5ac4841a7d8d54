// Part of the host stand-in, not the host: how the runner writes a value out.
package stub;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public final class Show {
    private Show() {
    }

    public static String text(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            if (o.getDynamicObjectType().meta() != null && !o.getDynamicObjectType().meta().isEntry()) {
                Object name = o.values().get("name");
                return o.getPkValue() + (name == null ? "" : "(" + name + ")");
            }
            StringBuilder b = new StringBuilder("{");
            for (Map.Entry<String, Object> e : o.values().entrySet()) {
                b.append(b.length() == 1 ? "" : ", ").append(e.getKey()).append('=').append(text(e.getValue()));
            }
            return b.append('}').toString();
        }
        if (v instanceof Collection) {
            StringBuilder b = new StringBuilder("[");
            for (Object o : (Collection<?>) v) {
                b.append(b.length() == 1 ? "" : ", ").append(text(o));
            }
            return b.append(']').toString();
        }
        if (v.getClass().isArray() && !(v instanceof byte[])) {
            StringBuilder b = new StringBuilder("[");
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                b.append(i == 0 ? "" : ", ").append(text(java.lang.reflect.Array.get(v, i)));
            }
            return b.append(']').toString();
        }
        if (v instanceof Map) {
            StringBuilder b = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                b.append(b.length() == 1 ? "" : ", ").append(e.getKey()).append('=').append(text(e.getValue()));
            }
            return b.append('}').toString();
        }
        if (v instanceof Orm.Ref) {
            return String.valueOf(((Orm.Ref) v).id);
        }
        try {
            if (v.getClass().getMethod("toString").getDeclaringClass() == Object.class) {
                // a plain bean (no text of its own): its properties as JSON
                return com.alibaba.fastjson.JSON.toJSONString(v, com.alibaba.fastjson.serializer.SerializerFeature.MapSortField);
            }
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
        return v.toString();
    }
}

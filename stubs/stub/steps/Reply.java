// Part of the host stand-in, not the host: {"reply": "Service.method", "value": json, "as": "Map<Long,Set<Long>>"}
// sets the reply of another app's service as the given Java type (Map, Set, List, Long, Integer,
// String, BigDecimal), as that service's own reply would be typed.
package stub.steps;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import stub.Host;
import stub.Step;

public class Reply implements Step {
    @Override
    public void run(Host host, JSONObject step) {
        Object value = step.get("value");
        if (step.containsKey("as")) {
            value = JSON.parseObject(JSON.toJSONString(value), type(step.getString("as").replace(" ", ""), new int[] {0}));
        }
        Host.putReply(step.getString("reply"), value);
    }

    private static Type type(String spec, int[] pos) {
        int start = pos[0];
        while (pos[0] < spec.length() && Character.isLetterOrDigit(spec.charAt(pos[0]))) {
            pos[0]++;
        }
        Class<?> raw = raw(spec.substring(start, pos[0]));
        if (pos[0] >= spec.length() || spec.charAt(pos[0]) != '<') {
            return raw;
        }
        List<Type> args = new ArrayList<>();
        do {
            pos[0]++;
            args.add(type(spec, pos));
        } while (spec.charAt(pos[0]) == ',');
        pos[0]++;
        Type[] a = args.toArray(new Type[0]);
        return new ParameterizedType() {
            public Type[] getActualTypeArguments() {
                return a;
            }

            public Type getRawType() {
                return raw;
            }

            public Type getOwnerType() {
                return null;
            }
        };
    }

    private static Class<?> raw(String name) {
        switch (name) {
            case "Map":
                return java.util.Map.class;
            case "Set":
                return java.util.Set.class;
            case "List":
                return java.util.List.class;
            case "Long":
                return Long.class;
            case "Integer":
                return Integer.class;
            case "BigDecimal":
                return java.math.BigDecimal.class;
            default:
                return String.class;
        }
    }
}

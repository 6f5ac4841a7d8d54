// Stand-in of the host platform's API (kd.bos.*), not the host: the functions a formula may use, by group.
package kd.bos.entity.function;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FunctionTypes {
    private final Map<String, List<String>> groups = new LinkedHashMap<>();

    /** The platform's own functions (the stand-in has none registered). */
    public static FunctionTypes get() {
        return new FunctionTypes();
    }

    public static String serializeToXML(FunctionTypes types) {
        StringBuilder b = new StringBuilder("<FunctionTypes>");
        for (Map.Entry<String, List<String>> g : types.groups.entrySet()) {
            b.append("<FunctionGroup Name=\"").append(g.getKey()).append("\">");
            for (String f : g.getValue()) {
                b.append("<Function Name=\"").append(f).append("\"/>");
            }
            b.append("</FunctionGroup>");
        }
        return b.append("</FunctionTypes>").toString();
    }
}

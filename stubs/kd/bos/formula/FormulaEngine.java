// Stand-in of the host platform's API (kd.bos.*), not the host: evaluates a condition written as a
// QFilter prints it ("field cp value", joined by AND / OR, nested parts in brackets) against the values
// of the given variables; it gives back a Boolean.
package kd.bos.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class FormulaEngine {
    private static final List<String> OPS = Arrays.asList("is not null", "is null", "not in", "in", "not like", "like",
            ">=", "<=", "!=", "<>", "=", ">", "<");

    public static Object execExcelFormula(String formula, Map<String, Object> vars) {
        return eval(formula.trim(), vars);
    }

    private static boolean eval(String s, Map<String, Object> vars) {
        List<String> parts = new ArrayList<>();
        List<String> joins = new ArrayList<>();
        int depth = 0;
        int from = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            depth += c == '(' ? 1 : (c == ')' ? -1 : 0);
            if (depth == 0 && (s.startsWith(" AND ", i) || s.startsWith(" OR ", i))) {
                parts.add(s.substring(from, i).trim());
                joins.add(s.startsWith(" AND ", i) ? "AND" : "OR");
                i += joins.get(joins.size() - 1).length() + 1;
                from = i + 1;
            }
        }
        parts.add(s.substring(from).trim());
        boolean result = term(parts.get(0), vars);
        for (int i = 1; i < parts.size(); i++) {
            boolean next = term(parts.get(i), vars);
            result = "AND".equals(joins.get(i - 1)) ? result && next : result || next;
        }
        return result;
    }

    private static boolean term(String t, Map<String, Object> vars) {
        if (t.startsWith("(") && t.endsWith(")")) {
            return eval(t.substring(1, t.length() - 1).trim(), vars);
        }
        String key = null;
        for (String k : vars.keySet()) {
            if (t.startsWith(k + " ") && (key == null || k.length() > key.length())) {
                key = k;
            }
        }
        if (key == null) {
            throw new IllegalArgumentException("no variable for " + t);
        }
        String rest = t.substring(key.length()).trim();
        Object v = vars.get(key);
        for (String op : OPS) {
            if (rest.toLowerCase().startsWith(op)) {
                return compare(v, op, rest.substring(op.length()).trim());
            }
        }
        throw new IllegalArgumentException("no compare type in " + t);
    }

    private static boolean compare(Object v, String op, String text) {
        String value = v == null ? null : (v instanceof kd.bos.dataentity.entity.DynamicObject
                ? String.valueOf(((kd.bos.dataentity.entity.DynamicObject) v).getPkValue()) : v.toString());
        switch (op) {
            case "is null":
                return value == null || value.isEmpty();
            case "is not null":
                return value != null && !value.isEmpty();
            case "in":
            case "not in": {
                String list = text.replaceAll("^[\\[(]|[\\])]$", "");
                boolean found = false;
                for (String one : list.split(",")) {
                    found |= value != null && cmp(value, one.trim()) == 0;
                }
                return "in".equals(op) == found;
            }
            case "like":
            case "not like":
                return value != null && value.matches(text.replace("%", ".*")) == "like".equals(op);
            default:
                if (value == null) {
                    return "!=".equals(op) || "<>".equals(op);
                }
                int c = cmp(value, text);
                switch (op) {
                    case "=":
                        return c == 0;
                    case "!=":
                    case "<>":
                        return c != 0;
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    case "<":
                        return c < 0;
                    default:
                        return c <= 0;
                }
        }
    }

    private static int cmp(String a, String b) {
        try {
            return new BigDecimal(a).compareTo(new BigDecimal(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }
}

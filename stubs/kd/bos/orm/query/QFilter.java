// Stand-in of the host platform's API (kd.bos.*), not the host: a filter on entity properties that
// the store turns into a parameterised WHERE clause.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private static final Pattern PATH = Pattern.compile("'[^']*'|[A-Za-z_][A-Za-z0-9_.]*");
    private static final List<String> WORDS = Arrays.asList("and", "or", "not", "in", "is", "null", "like",
            "between", "exists", "select", "from", "where", "case", "when", "then", "else", "end", "true", "false");
    private final String property;
    private final String cp;
    private final Object value;
    private final String expr;
    private final Object[] exprParams;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
        this.expr = null;
        this.exprParams = null;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    private QFilter(String expr, Object[] params) {
        this.property = null;
        this.cp = null;
        this.value = null;
        this.expr = expr;
        this.exprParams = params;
    }

    /** A filter written as an expression over properties, with ? for its parameters. */
    public static QFilter of(String expr, Object... params) {
        return new QFilter(expr, params);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null);
    }

    /** The first filter joined with each of the others by AND. */
    public static QFilter and(QFilter first, QFilter... others) {
        for (QFilter o : others) {
            first.and(o);
        }
        return first;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"AND", other});
        }
        return this;
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"OR", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter copy() {
        QFilter c = expr != null ? new QFilter(expr, exprParams) : new QFilter(property, cp, value);
        for (Object[] n : nests) {
            c.nests.add(new Object[] {n[0], ((QFilter) n[1]).copy()});
        }
        return c;
    }

    public String getProperty() {
        return property;
    }

    /** SQL for this filter: property paths go through resolve, values into params. */
    public String toSql(Function<String, String> resolve, List<Object> params) {
        StringBuilder b = new StringBuilder("(").append(own(resolve, params));
        for (Object[] n : nests) {
            b.append(' ').append(n[0]).append(' ').append(((QFilter) n[1]).toSql(resolve, params));
        }
        return b.append(')').toString();
    }

    private String own(Function<String, String> resolve, List<Object> params) {
        if (expr != null) {
            Matcher m = PATH.matcher(expr);
            StringBuffer out = new StringBuffer();
            while (m.find()) {
                String t = m.group();
                boolean word = t.startsWith("'") || WORDS.contains(t.toLowerCase());
                m.appendReplacement(out, Matcher.quoteReplacement(word ? t : resolve.apply(t)));
            }
            m.appendTail(out);
            if (exprParams != null) {
                for (Object p : exprParams) {
                    params.add(plain(p));
                }
            }
            return out.toString();
        }
        String col = resolve.apply(property);
        switch (cp) {
            case "is null":
                return col + " IS NULL";
            case "is not null":
                return col + " IS NOT NULL";
            case "in":
            case "not in": {
                Collection<?> vs = values(value);
                if (vs.isEmpty()) {
                    return "in".equals(cp) ? "1=0" : "1=1";
                }
                StringBuilder b = new StringBuilder(col).append("in".equals(cp) ? " IN (" : " NOT IN (");
                int i = 0;
                for (Object v : vs) {
                    b.append(i++ == 0 ? "?" : ",?");
                    params.add(plain(v));
                }
                return b.append(')').toString();
            }
            case "ftlike":
                params.add("%" + value + "%");
                return col + " LIKE ?";
            case "like":
            case "not like":
                params.add(plain(value));
                return col + ("like".equals(cp) ? " LIKE ?" : " NOT LIKE ?");
            case "!=":
            case "<>":
                params.add(plain(value));
                return "(" + col + " <> ? OR " + col + " IS NULL)";
            case "=":
            case ">":
            case ">=":
            case "<":
            case "<=":
                if (value instanceof Collection || (value != null && value.getClass().isArray())) {
                    return new QFilter(property, "in", value).own(resolve, params);
                }
                params.add(plain(value));
                return col + " " + cp + " ?";
            default:
                throw new IllegalArgumentException("compare type " + cp + " is not known to the stand-in");
        }
    }

    private static Collection<?> values(Object v) {
        if (v == null) {
            return new ArrayList<>();
        }
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        if (v.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                l.add(java.lang.reflect.Array.get(v, i));
            }
            return l;
        }
        return java.util.Collections.singletonList(v);
    }

    private static Object plain(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : (v instanceof Character ? v.toString() : v);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(expr != null ? expr : property + " " + cp + " " + value);
        for (Object[] n : nests) {
            b.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return b.toString();
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }
    /** The filter as text that another page can read back. */
    public String toSerializedString() {
        // This gives the same text as toString, unlike the platform's method, which writes a
        // serialized filter that fromSerializedString reads back.
        return toString();
    }
}

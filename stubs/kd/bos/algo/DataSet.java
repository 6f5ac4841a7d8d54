// Stand-in of the host platform's API (kd.bos.*), not the host: an in-memory set of rows read once.
// Grouping, joins, sorting and unions are done here; filter and select expressions are run by H2
// over a temporary table of the rows. As on the host, a set is read once: a set taken as the input
// of one operation cannot feed another (copy() gives a second one), and a derived set reads its
// sources, so it cannot be read once one of them is closed.
package kd.bos.algo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private static final Pattern TOKEN = Pattern.compile("'[^']*'|[A-Za-z_][A-Za-z0-9_.]*");
    private static Connection algo;
    private static int tables;
    final List<String> names;
    final List<Object[]> rows;
    private final RowMeta meta;
    private final List<DataSet> sources = new ArrayList<>();
    private boolean closed;
    private boolean taken;
    private int cursor;

    public DataSet(List<String> names, List<Object[]> rows) {
        this.names = new ArrayList<>(names);
        this.rows = rows;
        this.meta = new RowMeta(this.names);
    }

    /** Marks the sets this one is derived from. */
    DataSet from(DataSet... inputs) {
        sources.addAll(Arrays.asList(inputs));
        return this;
    }

    /** Reading this set needs it and the sets it is derived from to be open. */
    void checkOpen() {
        if (closed) {
            throw new IllegalStateException("DataSet read after it, or a data set it is derived from, was closed");
        }
        for (DataSet s : sources) {
            s.checkOpen();
        }
    }

    /** This set as the input of an operation, which reads it up. */
    DataSet take() {
        checkOpen();
        if (taken) {
            throw new IllegalStateException("DataSet already read by another operation; use copy() to read it twice");
        }
        taken = true;
        return this;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        if (taken) {
            throw new IllegalStateException("DataSet already read by another operation");
        }
        checkOpen();
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        hasNext();
        return new Row(meta, rows.get(cursor++));
    }

    @Override
    public void close() {
        // Closing only sets the flag that later reads of this set, and of any set derived from it,
        // check. No rows or engine resources are freed, unlike the host, whose close releases the
        // data set's resources.
        closed = true;
    }

    public boolean isEmpty() {
        checkOpen();
        return rows.isEmpty();
    }

    public int count(String field, boolean distinct) {
        checkOpen();
        return distinct ? new LinkedHashSet<>(column(field)).size() : rows.size();
    }

    private List<Object> column(String field) {
        int i = meta.getFieldIndex(field);
        List<Object> l = new ArrayList<>();
        for (Object[] r : rows) {
            l.add(r[i]);
        }
        return l;
    }

    public DataSet copy() {
        if (taken) {
            throw new IllegalStateException("DataSet already read by another operation");
        }
        return new DataSet(names, new ArrayList<>(rest()));
    }

    /** The rows not yet read; the set and its sources must be open. */
    List<Object[]> rest() {
        checkOpen();
        return rows.subList(cursor, rows.size());
    }

    public DataSet top(int n) {
        return range(0, n);
    }

    public DataSet range(int from, int length) {
        List<Object[]> r = take().rest();
        int end = Math.min(r.size(), from + length);
        return new DataSet(names, from >= end ? new ArrayList<>() : new ArrayList<>(r.subList(from, end))).from(this);
    }

    public DataSet union(DataSet... others) {
        List<Object[]> all = new ArrayList<>(take().rest());
        for (DataSet o : others) {
            for (Object[] r : o.take().rest()) {
                Object[] n = new Object[names.size()];
                for (int i = 0; i < n.length && i < r.length; i++) {
                    n[i] = r[i];
                }
                all.add(n);
            }
        }
        return new DataSet(names, all).from(this).from(others);
    }

    public DataSet orderBy(String[] fields) {
        List<Object[]> out = new ArrayList<>(take().rest());
        Comparator<Object[]> cmp = null;
        for (String f : fields) {
            String[] p = f.trim().split("\\s+");
            int i = meta.getFieldIndex(p[0]);
            Comparator<Object[]> c = (a, b) -> compare(a[i], b[i]);
            if (p.length > 1 && "desc".equalsIgnoreCase(p[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        if (cmp != null) {
            out.sort(cmp);
        }
        return new DataSet(names, out).from(this);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(take(), fields == null ? new String[0] : fields);
    }

    public JoinDataSet join(DataSet right) {
        return join(right, JoinType.INNER);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(take(), right.take(), type);
    }

    public DataSet filter(String expr) {
        return filter(expr, null);
    }

    public DataSet filter(String expr, Map<String, Object> params) {
        return take().sql("*", expr, params);
    }

    public DataSet where(String expr) {
        return filter(expr);
    }

    public DataSet select(String... fields) {
        if (fields.length == 1 && fields[0].contains(",")) {
            fields = fields[0].split(",");
        }
        return take().sql(String.join(", ", fields), null, null);
    }

    public DataSet addNullField(String... fields) {
        List<String> all = new ArrayList<>(names);
        all.addAll(Arrays.asList(fields));
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : take().rest()) {
            out.add(Arrays.copyOf(r, all.size()));
        }
        return new DataSet(all, out).from(this);
    }

    /** The host's algo expressions in H2: cast(x as decimal) keeps its fraction, as String is text, date(y, m, d) a day. */
    private static String hostFunctions(String expr) {
        return expr.replaceAll("(?i)\\bas\\s+decimal\\s*\\)", "as decimal(38,10))").replaceAll("(?i)\\bas\\s+string\\s*\\)", "as varchar)")
                .replaceAll("(?i)(?<![\\w.])date\\s*\\(", "ALGO_DATE(");
    }

    public static java.sql.Date algoDate(int year, int month, int day) {
        return java.sql.Date.valueOf(java.time.LocalDate.of(year, month, day));
    }

    private static String quote(String name) {
        return "\"" + name.toUpperCase() + "\"";
    }

    /** Quotes this set's field names in an expression and turns named parameters into ?. */
    private String expression(String expr, Map<String, Object> params, List<Object> values) {
        Matcher m = TOKEN.matcher(expr.replace("==", "=").replace("!=", "<>").replace("&&", " and ").replace("||", " or "));
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String t = m.group();
            String rep = t;
            if (!t.startsWith("'")) {
                if (meta.hasField(t)) {
                    rep = quote(names.get(meta.getFieldIndex(t)));
                } else if (params != null && params.containsKey(t)) {
                    rep = "?";
                    values.add(kd.bos.dataentity.entity.DynamicObject.class.isInstance(params.get(t))
                            ? ((kd.bos.dataentity.entity.DynamicObject) params.get(t)).getPkValue() : params.get(t));
                }
            }
            m.appendReplacement(out, Matcher.quoteReplacement(rep));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** Runs a select over the rows without taking the set (the caller has). */
    DataSet sql(String select, String where, Map<String, Object> params) {
        List<String> outNames = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        StringBuilder sel = new StringBuilder();
        if ("*".equals(select)) {
            outNames.addAll(names);
            for (String n : names) {
                sel.append(sel.length() == 0 ? "" : ", ").append(quote(n));
            }
        } else {
            for (String f : splitTop(select)) {
                Matcher m = Pattern.compile("(?is)^(.*?)\\s+as\\s+([\\w.]+)$").matcher(f.trim());
                String expr = f.trim();
                String name = expr;
                if (m.matches()) {
                    expr = m.group(1).trim();
                    name = m.group(2);
                } else if (meta.hasField(expr)) {
                    name = names.get(meta.getFieldIndex(expr));
                }
                outNames.add(name);
                sel.append(sel.length() == 0 ? "" : ", ").append(expression(hostFunctions(expr), params, values));
            }
        }
        if (names.isEmpty()) {
            return new DataSet(outNames, new ArrayList<>()).from(this);
        }
        String whereSql = where == null ? "" : " WHERE " + expression(where, params, values);
        synchronized (DataSet.class) {
            String t = "ALGO" + (++tables);
            try {
                if (algo == null) {
                    algo = DriverManager.getConnection("jdbc:h2:mem:algo;DB_CLOSE_DELAY=-1;NON_KEYWORDS="
                            + "VALUE,YEAR,MONTH,DAY,HOUR,MINUTE,SECOND,KEY,USER,DATE,TIME,TOP,ROW,NUMBER,NAME,TYPE,STATUS,LEVEL", "sa", "");
                    try (Statement st = algo.createStatement()) {
                        st.execute("CREATE ALIAS IF NOT EXISTS ALGO_DATE FOR 'kd.bos.algo.DataSet.algoDate'");
                    }
                }
                StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(t).append(" (");
                StringBuilder ins = new StringBuilder("INSERT INTO ").append(t).append(" VALUES (");
                List<Object[]> rs = rest();
                for (int i = 0; i < names.size(); i++) {
                    ddl.append(i == 0 ? "" : ", ").append(quote(names.get(i))).append(' ').append(sqlType(rs, i));
                    ins.append(i == 0 ? "?" : ",?");
                }
                try (Statement st = algo.createStatement()) {
                    st.execute(ddl.append(')').toString());
                }
                try (PreparedStatement ps = algo.prepareStatement(ins.append(')').toString())) {
                    for (Object[] r : rs) {
                        for (int i = 0; i < names.size(); i++) {
                            Object v = i < r.length ? r[i] : null;
                            ps.setObject(i + 1, v instanceof Date ? new java.sql.Timestamp(((Date) v).getTime()) : v);
                        }
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
                List<Object[]> out = new ArrayList<>();
                try (PreparedStatement ps = algo.prepareStatement("SELECT " + sel + " FROM " + t + whereSql)) {
                    for (int i = 0; i < values.size(); i++) {
                        Object v = values.get(i);
                        ps.setObject(i + 1, v instanceof Date ? new java.sql.Timestamp(((Date) v).getTime()) : v);
                    }
                    stub.Store.Table tb = stub.Store.Table.of(ps.executeQuery());
                    out.addAll(tb.rows);
                }
                return new DataSet(outNames, out).from(this);
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage() + " -- select " + select + " where " + where, e);
            } finally {
                try (Statement st = algo.createStatement()) {
                    st.execute("DROP TABLE IF EXISTS " + t);
                } catch (SQLException ignore) {
                    // the table is dropped with the next reset
                }
            }
        }
    }

    private static String sqlType(List<Object[]> rows, int i) {
        for (Object[] r : rows) {
            Object v = i < r.length ? r[i] : null;
            if (v == null) {
                continue;
            }
            if (v instanceof Long || v instanceof Integer || v instanceof Short) {
                return "BIGINT";
            }
            if (v instanceof Number) {
                return "DECIMAL(38,10)";
            }
            if (v instanceof Boolean) {
                return "BOOLEAN";
            }
            if (v instanceof Date) {
                return "TIMESTAMP";
            }
            return "VARCHAR";
        }
        return "VARCHAR";
    }

    static List<String> splitTop(String s) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        StringBuilder cur = new StringBuilder();
        for (char c : s.toCharArray()) {
            depth += c == '(' ? 1 : (c == ')' ? -1 : 0);
            if (c == ',' && depth == 0) {
                parts.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        if (cur.toString().trim().length() > 0) {
            parts.add(cur.toString());
        }
        return parts;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(String.join(" | ", names));
        for (Object[] r : rest()) {
            b.append('\n').append(Arrays.toString(r));
        }
        return b.toString();
    }

    /** The first n rows in the given order ("field [desc]"). */
    public DataSet topBy(int n, String[] orderBys) {
        return orderBy(orderBys).top(n);
    }
}

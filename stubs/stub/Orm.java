// Stand-in of the host platform's ORM, not the host: entity queries, loads and saves on the store.
// Property paths ("a.b") go through entries (LEFT JOIN on the parent id) and reference fields (LEFT
// JOIN on the referenced entity's id); "x as y" names a result column.
package stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Orm {
    private static final Pattern AS = Pattern.compile("(?is)^(.*?)\\s+as\\s+([\\w.]+)$");
    /** "a.b alias": a property path named without "as". */
    private static final Pattern SPACE_ALIAS = Pattern.compile("^\\s*([A-Za-z_][\\w.]*)\\s+([A-Za-z_]\\w*)\\s*$");
    private static final Pattern PATH = Pattern.compile("'[^']*'|[A-Za-z_][A-Za-z0-9_.]*");
    private static final java.util.Set<String> WORDS = new java.util.HashSet<>(java.util.Arrays.asList("and", "or",
            "not", "in", "is", "null", "like", "case", "when", "then", "else", "end", "distinct", "count", "sum", "max",
            "min", "avg", "desc", "asc", "as", "coalesce", "isnull", "year", "month", "day", "cast", "varchar", "int"));

    private Orm() {
    }

    /** A reference not yet loaded: the field keeps the id and loads the row when first read. */
    public static final class Ref {
        final String entity;
        final Object id;

        Ref(String entity, Object id) {
            this.entity = entity;
            this.id = id;
        }

        public DynamicObject load() {
            DynamicObject o = loadSingle(entity, id);
            if (o == null) {
                o = new DynamicObject(new DynamicObjectType(entity));
                o.set("id", id);
            }
            return o;
        }
    }

    /** Builds one SELECT over an entity, resolving property paths to joined columns. */
    static final class Sql {
        final Store.EntityMeta root;
        final Map<String, String> joins = new LinkedHashMap<>();
        final StringBuilder from = new StringBuilder();
        int next = 1;

        Sql(Store.EntityMeta root) {
            this.root = root;
            from.append(root.table()).append(" t0");
        }

        String column(Store.EntityMeta m, String alias, String field) {
            String[] c = m.column(field);
            if (c == null) {
                throw new IllegalArgumentException("entity " + root.name + ": no column for " + m.name + "." + field);
            }
            if (!c[0].equals(m.table())) {
                String key = alias + "@" + c[0];
                String a = joins.get(key);
                if (a == null) {
                    a = "t" + next++;
                    joins.put(key, a);
                    from.append(" LEFT JOIN ").append(c[0]).append(' ').append(a).append(" ON ").append(a)
                            .append(".FID = ").append(alias).append('.').append(m.idColumn());
                }
                alias = a;
            }
            return alias + "." + c[1];
        }

        String resolve(String path) {
            Store.EntityMeta m = root;
            String alias = "t0";
            String prefix = "";
            String[] segs = path.split("\\.");
            for (int i = 0; i < segs.length; i++) {
                String s = segs[i];
                boolean last = i == segs.length - 1;
                if (m.entries.containsKey(s)) {
                    Store.EntityMeta e = m.entries.get(s);
                    prefix += s + ".";
                    String a = joins.get(prefix);
                    if (a == null) {
                        a = "t" + next++;
                        joins.put(prefix, a);
                        from.append(" LEFT JOIN ").append(e.table()).append(' ').append(a).append(" ON ").append(a)
                                .append('.').append(e.parentColumn()).append(" = ").append(alias).append('.')
                                .append(m.idColumn());
                    }
                    alias = a;
                    m = e;
                    if (last) {
                        return alias + "." + m.idColumn();
                    }
                    continue;
                }
                if (last) {
                    return column(m, alias, s);
                }
                if ("id".equals(segs[i + 1]) && i + 1 == segs.length - 1 && m.column(s) != null) {
                    return column(m, alias, s);
                }
                String refName = m.refs.get(s);
                if (refName == null) {
                    throw new IllegalArgumentException("entity " + root.name + ": " + s + " in " + path
                            + " is neither an entry nor a declared reference");
                }
                String fk = column(m, alias, s);
                Store.EntityMeta r = Store.entity(refName);
                prefix += s + ".";
                String a = joins.get(prefix);
                if (a == null) {
                    a = "t" + next++;
                    joins.put(prefix, a);
                    from.append(" LEFT JOIN ").append(r.table()).append(' ').append(a).append(" ON ").append(a)
                            .append(".FID = ").append(fk);
                }
                alias = a;
                m = r;
            }
            throw new IllegalArgumentException(path);
        }

        /** Resolves every property path in an expression (functions and literals are kept). */
        String expression(String expr) {
            Matcher mt = PATH.matcher(expr);
            StringBuffer out = new StringBuffer();
            while (mt.find()) {
                String t = mt.group();
                // a word standing alone as the whole expression (e.g. a field named "count") is a field
                boolean keep = t.startsWith("'") || WORDS.contains(t.toLowerCase()) && !t.equals(expr.trim())
                        || expr.substring(mt.end()).trim().startsWith("(");
                mt.appendReplacement(out, Matcher.quoteReplacement(keep ? t : resolve(t)));
            }
            mt.appendTail(out);
            return out.toString();
        }
    }

    static List<String> splitTop(String s) {
        List<String> parts = new ArrayList<>();
        if (s == null) {
            return parts;
        }
        int depth = 0;
        StringBuilder cur = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            }
            if (c == ',' && depth == 0) {
                if (cur.toString().trim().length() > 0) {
                    parts.add(cur.toString().trim());
                }
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        if (cur.toString().trim().length() > 0) {
            parts.add(cur.toString().trim());
        }
        return parts;
    }

    /** Runs an entity query; gives back the column names (aliases) and rows. */
    public static Store.Table query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        Sql sql = new Sql(Store.entity(entity));
        List<String> names = new ArrayList<>();
        StringBuilder select = new StringBuilder();
        List<String> fields = new ArrayList<>();
        for (String f : splitTop(selectFields == null || selectFields.trim().isEmpty() ? "id" : selectFields)) {
            fields.addAll(star(sql.root, f.trim()));
        }
        for (String f : fields) {
            String expr = f;
            String name = f;
            Matcher m = AS.matcher(f);
            Matcher sp = SPACE_ALIAS.matcher(f);
            if (m.matches()) {
                expr = m.group(1).trim();
                name = m.group(2);
            } else if (sp.matches() && !"distinct".equalsIgnoreCase(sp.group(1))) {
                expr = sp.group(1);
                name = sp.group(2);
            }
            boolean distinct = expr.toLowerCase().startsWith("distinct ");
            if (distinct) {
                expr = expr.substring(9).trim();
                if (name.equals(f)) {
                    name = expr;
                }
            }
            select.append(select.length() == 0 ? (distinct ? "DISTINCT " : "") : ", ").append(sql.expression(expr));
            names.add(name);
        }
        List<Object> params = new ArrayList<>();
        StringBuilder where = new StringBuilder();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    where.append(where.length() == 0 ? " WHERE " : " AND ").append(f.toSql(sql::resolve, params));
                }
            }
        }
        StringBuilder order = new StringBuilder();
        for (String o : splitTop(orderBy)) {
            String[] p = o.trim().split("\\s+");
            order.append(order.length() == 0 ? " ORDER BY " : ", ").append(sql.resolve(p[0]));
            if (p.length > 1) {
                order.append(' ').append(p[1]);
            }
        }
        String text = "SELECT " + select + " FROM " + sql.from + where + order + (top > 0 ? " LIMIT " + top : "");
        Store.Table t = Store.select(text, params.toArray());
        t.names.clear();
        t.names.addAll(names);
        return t;
    }

    /** "*" stands for every field of the entity, "entry.*" (or "entry.sub.*") for every field of that entry ("entry.field"). */
    private static List<String> star(Store.EntityMeta root, String f) {
        if (!f.equals("*") && !f.endsWith(".*")) {
            return java.util.Collections.singletonList(f);
        }
        String path = f.length() > 1 ? f.substring(0, f.length() - 2) : "";
        Store.EntityMeta m = root;
        for (String seg : path.isEmpty() ? new String[0] : path.split("\\.")) {
            m = m.entries.get(seg);
            if (m == null) {
                throw new IllegalArgumentException(f + ": " + seg + " is not an entry of " + root.name);
            }
        }
        List<String> out = new ArrayList<>();
        for (List<String> cols : m.columns.values()) {
            for (String c : cols) {
                String name = (path.isEmpty() ? "" : path + ".") + m.field(c);
                if (!c.equals(m.parentColumn()) && !out.contains(name)) {
                    out.add(name);
                }
            }
        }
        return out;
    }

    public static DynamicObjectCollection toObjects(String entity, Store.Table t) {
        DynamicObjectType type = new DynamicObjectType(entity, null);
        DynamicObjectCollection c = new DynamicObjectCollection(type, null);
        for (Object[] row : t.rows) {
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < row.length; i++) {
                o.set(t.names.get(i), row[i]);
            }
            o.setSelected(true);
            c.add(o);
        }
        return c;
    }

    public static List<Object> ids(String entity, QFilter[] filters, String orderBy) {
        List<Object> ids = new ArrayList<>();
        for (Object[] r : query(entity, "id", filters, orderBy, 0).rows) {
            if (!ids.contains(r[0])) {
                ids.add(r[0]);
            }
        }
        return ids;
    }

    // ---- whole rows ----

    public static DynamicObject newObject(String entity) {
        return new DynamicObject(new DynamicObjectType(entity));
    }

    public static DynamicObject loadSingle(String entity, Object id) {
        if (id == null) {
            return null;
        }
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        Store.EntityMeta m = Store.entity(entity);
        List<DynamicObject> rows = loadRows(m, new DynamicObjectType(entity, m), m.idColumn(), id, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static List<DynamicObject> load(String entity, List<Object> ids) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject o = loadSingle(entity, id);
            if (o != null) {
                out.add(o);
            }
        }
        return out;
    }

    /**
     * A row loaded with a select list keeps only the selected properties and its id: "x", "x_id" or "x.y" keep
     * the (whole) reference x; an entry named alone keeps its whole rows, "entry.field" keeps its rows with
     * that field (and their id and seq). No select list (or "*") keeps the whole row.
     */
    public static DynamicObject select(DynamicObject o, String select) {
        if (o == null || select == null || select.trim().isEmpty() || "*".equals(select.trim())) {
            return o;
        }
        Map<String, List<String>> entries = new LinkedHashMap<>();
        List<String> keep = new ArrayList<>();
        keep.add("id");
        Store.EntityMeta m = o.getDynamicObjectType().meta();
        if (m != null && m.isEntry()) {
            keep.add("seq"); // an entry row keeps its sequence
        }
        for (String f : splitTop(select)) {
            String[] p = f.trim().split("\\.", 2);
            String head = p[0].trim().toLowerCase();
            if (m != null && m.entries.containsKey(head)) {
                entries.computeIfAbsent(head, k -> new ArrayList<>());
                if (p.length > 1 && entries.get(head) != null) {
                    entries.get(head).add(p[1]);
                } else {
                    entries.put(head, null);
                }
            } else {
                keep.add(head.endsWith("_id") && p.length == 1 ? head.substring(0, head.length() - 3) : head);
            }
        }
        o.values().keySet().removeIf(k -> !keep.contains(k.toLowerCase()) && !entries.containsKey(k.toLowerCase()));
        for (String k : keep) { // a selected field that the store's table lacks reads empty
            if (!o.containsProperty(k) && o.get(k) == null) {
                o.set(k, null);
            }
        }
        for (Map.Entry<String, List<String>> e : entries.entrySet()) {
            if (e.getValue() != null) {
                for (DynamicObject row : o.getDynamicObjectCollection(e.getKey())) {
                    select(row, String.join(",", e.getValue()));
                }
            }
        }
        o.setSelected(true);
        return o;
    }

    private static List<DynamicObject> loadRows(Store.EntityMeta m, DynamicObjectType type, String keyColumn, Object key,
            DynamicObject parent) {
        StringBuilder from = new StringBuilder(m.table()).append(" t0");
        for (int i = 1; i < m.tables.size(); i++) {
            from.append(" LEFT JOIN ").append(m.tables.get(i)).append(" t").append(i).append(" ON t").append(i)
                    .append(".FID = t0.FID");
        }
        String order = m.isEntry() && m.columns.get(m.table()).contains("FSEQ") ? " ORDER BY t0.FSEQ" : "";
        StringBuilder cols = new StringBuilder();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < m.tables.size(); i++) {
            for (String c : m.columns.get(m.tables.get(i))) {
                if (names.contains(c)) {
                    continue;
                }
                cols.append(cols.length() == 0 ? "" : ", ").append('t').append(i).append('.').append(c);
                names.add(c);
            }
        }
        Store.Table t = Store.select("SELECT " + cols + " FROM " + from + " WHERE t0." + keyColumn + " = ?" + order, key);
        List<DynamicObject> out = new ArrayList<>();
        for (Object[] row : t.rows) {
            DynamicObject o = new DynamicObject(type);
            if (parent != null) {
                o.setParent(parent);
            }
            for (int i = 0; i < row.length; i++) {
                String c = names.get(i);
                if (c.equals(m.parentColumn())) {
                    continue;
                }
                String field = m.field(c);
                String ref = m.refs.get(field);
                Object v = row[i];
                o.set(field, ref != null && v != null && !Long.valueOf(0L).equals(v) ? new Ref(ref, v) : (ref != null ? null : v));
            }
            Object id = o.getPkValue();
            for (Store.EntityMeta e : m.entries.values()) {
                DynamicObjectType et = new DynamicObjectType(e.name, e);
                o.set(e.name, new DynamicObjectCollection(et, o, loadRows(e, et, e.parentColumn(), id, o)));
            }
            out.add(o);
        }
        return out;
    }

    /** Writes each row with its entries (entries are written anew); a row without an id gets one. */
    public static void save(DynamicObject o) {
        Store.EntityMeta m = o.getDynamicObjectType().meta();
        if (m == null) {
            m = Store.entity(o.getDynamicObjectType().getName());
        }
        saveRow(m, o, null);
    }

    private static void saveRow(Store.EntityMeta m, DynamicObject o, Object parentId) {
        Object id = o.getPkValue();
        // a text id (e.g. a form number) is kept as given
        if (id == null || (!(id instanceof String && !((String) id).trim().matches("-?\\d+(\\.\\d+)?")) && DynamicObject.toLong(id) == 0L)) {
            id = Store.newId();
            o.set("id", id);
        }
        for (String table : m.tables) {
            List<String> cols = new ArrayList<>();
            List<Object> vals = new ArrayList<>();
            String idCol = table.equals(m.table()) ? m.idColumn() : "FID";
            cols.add(idCol);
            vals.add(id);
            if (parentId != null && table.equals(m.table())) {
                cols.add(m.parentColumn());
                vals.add(parentId);
            }
            for (String c : m.columns.get(table)) {
                if (cols.contains(c)) {
                    continue;
                }
                String field = m.field(c);
                String key = o.values().containsKey(field) ? field : null;
                for (String k : o.values().keySet()) {
                    if (key == null && k.equalsIgnoreCase(field)) {
                        key = k; // property names are not case sensitive
                    }
                }
                if (key != null) {
                    Object v = o.values().get(key);
                    if (v instanceof Ref) {
                        v = ((Ref) v).id;
                    }
                    cols.add(c);
                    vals.add(v);
                }
            }
            StringBuilder q = new StringBuilder("MERGE INTO ").append(table).append(" (").append(String.join(",", cols))
                    .append(") KEY (").append(idCol).append(") VALUES (");
            for (int i = 0; i < cols.size(); i++) {
                q.append(i == 0 ? "?" : ",?");
            }
            Store.execute(q.append(')').toString(), vals.toArray());
        }
        for (Store.EntityMeta e : m.entries.values()) {
            Object v = o.values().get(e.name);
            if (!(v instanceof DynamicObjectCollection)) {
                continue;
            }
            deleteEntries(e, id);
            int seq = 1;
            for (DynamicObject row : (DynamicObjectCollection) v) {
                if (e.columns.get(e.table()).contains("FSEQ")) {
                    row.set("seq", seq++);
                }
                saveRow(e, row, id);
            }
        }
    }

    private static void deleteEntries(Store.EntityMeta e, Object parentId) {
        for (Store.EntityMeta sub : e.entries.values()) {
            for (Object[] r : Store.select("SELECT " + e.idColumn() + " FROM " + e.table() + " WHERE "
                    + e.parentColumn() + " = ?", parentId).rows) {
                deleteEntries(sub, r[0]);
            }
        }
        Store.execute("DELETE FROM " + e.table() + " WHERE " + e.parentColumn() + " = ?", parentId);
    }

    /** An entry row (with its sub-entries) by its own id, or null. */
    public static DynamicObject loadEntry(Store.EntityMeta e, Object id) {
        List<DynamicObject> rows = loadRows(e, new DynamicObjectType(e.name, e), e.idColumn(), id, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Writes an entry row (with its sub-entries) under the parent it already has in the store. */
    public static void saveEntry(Store.EntityMeta e, DynamicObject row) {
        Object parentId = null;
        if (row.getPkValue() != null) {
            List<Object[]> r = Store.select("SELECT " + e.parentColumn() + " FROM " + e.table() + " WHERE " + e.idColumn()
                    + " = ?", row.getPkValue()).rows;
            parentId = r.isEmpty() ? null : r.get(0)[0];
        }
        if (parentId == null && row.getParent() instanceof DynamicObject) {
            parentId = ((DynamicObject) row.getParent()).getPkValue();
        }
        saveRow(e, row, parentId);
    }

    /** Deletes entry rows (and their sub-entries) by their ids. */
    public static void deleteEntryRows(Store.EntityMeta e, List<Object> ids) {
        for (Object id : ids) {
            for (Store.EntityMeta sub : e.entries.values()) {
                deleteEntries(sub, id);
            }
            Store.execute("DELETE FROM " + e.table() + " WHERE " + e.idColumn() + " = ?", id);
        }
    }

    public static int delete(String entity, List<Object> ids) {
        Store.EntityMeta m = Store.entity(entity);
        for (Object id : ids) {
            for (Store.EntityMeta e : m.entries.values()) {
                deleteEntries(e, id);
            }
            for (String t : m.tables) {
                Store.execute("DELETE FROM " + t + " WHERE FID = ?", id);
            }
        }
        return ids.size();
    }
}

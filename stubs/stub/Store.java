// Stand-in of the host platform's data layer, not the host: one in-memory H2 database that the
// entity calls (QueryServiceHelper, BusinessDataServiceHelper, SaveServiceHelper, ...) and raw SQL
// (DB.execute, DB.queryDataSet, ...) both use. Tables come from the product's schema
// (src/main/resources/ssc-schema.sql) and the host's (stubs/host-schema.sql); which table holds an
// entity, an entry or what a reference field points to is read from entities.properties beside each.
package stub;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

public final class Store {
    static final String NON_KEYWORDS = "VALUE,YEAR,MONTH,DAY,HOUR,MINUTE,SECOND,KEY,USER,DATE,TIME,TOP,ROW,NUMBER,NAME,TYPE,STATUS,LEVEL";
    private static Connection conn;
    private static final Map<String, EntityMeta> ENTITIES = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);

    private Store() {
    }

    /** The connection the calls use now: the open transaction scope's (kd.bos.db.tx), or the store's own. */
    public static synchronized Connection conn() {
        if (conn == null) {
            try {
                conn = connect();
                init();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return kd.bos.db.tx.TXHandle.connection(conn);
    }

    /** A new connection to the store (a transaction scope of its own inside another). */
    public static Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:h2:mem:ssc;DB_CLOSE_DELAY=-1;NON_KEYWORDS=" + NON_KEYWORDS, "sa", "");
    }

    /** Drops every row and table and lays the schema anew (a fresh store for each run or test). */
    public static synchronized void reset() {
        try (Statement st = conn().createStatement()) {
            st.execute("DROP ALL OBJECTS");
            init();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void init() throws SQLException {
        ENTITIES.clear();
        IDS.set(100000L);
        for (String script : new String[] {"host-schema.sql", "ssc-schema.sql"}) {
            String sql = resource(script);
            if (sql == null) {
                continue;
            }
            try (Statement st = conn.createStatement()) {
                for (String one : sql.split(";\\s*(\\r?\\n|$)")) {
                    String s = stripComments(one).trim();
                    if (!s.isEmpty()) {
                        st.execute(s);
                    }
                }
            }
        }
        Properties p = new Properties();
        for (String file : new String[] {"host-entities.properties", "ssc-entities.properties"}) {
            String text = resource(file);
            if (text != null) {
                try {
                    p.load(new java.io.StringReader(text));
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        for (Enumeration<?> en = p.propertyNames(); en.hasMoreElements();) {
            String k = (String) en.nextElement();
            if (k.startsWith("table.")) {
                String name = k.substring(6);
                EntityMeta m = ENTITIES.computeIfAbsent(name, EntityMeta::new);
                for (String t : p.getProperty(k).split(",")) {
                    m.tables.add(t.trim().toUpperCase());
                }
            }
        }
        List<String> entryKeys = new ArrayList<>(p.stringPropertyNames());
        entryKeys.sort(java.util.Comparator.comparingInt(String::length)); // an entry before its sub-entries
        for (String k : entryKeys) {
            String v = p.getProperty(k).trim();
            if (k.startsWith("entry.")) {
                String[] path = k.substring(6).split("\\.");
                EntityMeta owner = ENTITIES.get(path[0]);
                for (int i = 1; i < path.length - 1; i++) {
                    owner = owner.entries.get(path[i]);
                }
                EntityMeta e = new EntityMeta(path[path.length - 1]);
                e.tables.add(v.toUpperCase());
                e.parent = owner;
                owner.entries.put(e.name, e);
            }
        }
        for (Enumeration<?> en = p.propertyNames(); en.hasMoreElements();) {
            String k = (String) en.nextElement();
            if (k.startsWith("ref.")) {
                String[] path = k.substring(4).split("\\.");
                EntityMeta owner = ENTITIES.get(path[0]);
                for (int i = 1; i < path.length - 1; i++) {
                    owner = owner.entries.get(path[i]);
                }
                owner.refs.put(path[path.length - 1], p.getProperty(k).trim());
            }
        }
        DatabaseMetaData md = conn.getMetaData();
        for (EntityMeta m : ENTITIES.values()) {
            readColumns(md, m);
        }
    }

    private static void readColumns(DatabaseMetaData md, EntityMeta m) throws SQLException {
        for (String t : m.tables) {
            List<String> cols = new ArrayList<>();
            try (ResultSet rs = md.getColumns(null, null, t, null)) {
                while (rs.next()) {
                    cols.add(rs.getString("COLUMN_NAME"));
                    m.types.put(t + "." + rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"));
                }
            }
            if (cols.isEmpty()) {
                throw new IllegalStateException("no table " + t + " for entity " + m.name);
            }
            m.columns.put(t, cols);
        }
        for (EntityMeta e : m.entries.values()) {
            readColumns(md, e);
        }
    }

    private static String stripComments(String s) {
        StringBuilder b = new StringBuilder();
        for (String line : s.split("\\r?\\n")) {
            if (!line.trim().startsWith("--")) {
                b.append(line).append('\n');
            }
        }
        return b.toString();
    }

    static String resource(String name) {
        try (InputStream in = Store.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                return null;
            }
            StringBuilder b = new StringBuilder();
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = r.readLine()) != null;) {
                b.append(line).append('\n');
            }
            return b.toString();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static EntityMeta entity(String name) {
        conn();
        EntityMeta m = ENTITIES.get(name);
        if (m == null) {
            throw new IllegalArgumentException("entity " + name + " has no table in *-entities.properties");
        }
        return m;
    }

    public static boolean hasEntity(String name) {
        conn();
        return name != null && ENTITIES.containsKey(name);
    }

    private static Properties fieldTypes;

    /** A form's field type declared in fieldtypes.properties ("entity.field=text|integer|decimal|boolean|..."), or "". */
    public static synchronized String fieldType(String entity, String field) {
        if (fieldTypes == null) {
            fieldTypes = new Properties();
            try {
                String text = resource("fieldtypes.properties");
                fieldTypes.load(new java.io.StringReader(text == null ? "" : text));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return fieldTypes.getProperty(entity + "." + field, "");
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    // ---- raw SQL ----

    static Object jdbcValue(Object v) {
        if (v instanceof kd.bos.dataentity.entity.DynamicObject) {
            return ((kd.bos.dataentity.entity.DynamicObject) v).getPkValue();
        }
        if (v instanceof Date && !(v instanceof java.sql.Timestamp) && !(v instanceof java.sql.Date)) {
            return new java.sql.Timestamp(((Date) v).getTime());
        }
        if (v instanceof kd.bos.dataentity.entity.LocaleString || v instanceof StringBuilder) {
            return v.toString();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "1" : "0";
        }
        return v;
    }

    public static int execute(String sql, Object... params) {
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " -- " + sql, e);
        }
    }

    public static int[] executeBatch(String sql, List<Object[]> rows) {
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            for (Object[] row : rows) {
                bind(ps, row);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " -- " + sql, e);
        }
    }

    static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, jdbcValue(params[i]));
            }
        }
    }

    /** Runs a select and gives back its column labels (as written, lower case when unquoted) and rows. */
    public static Table select(String sql, Object... params) {
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return Table.of(rs);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " -- " + sql, e);
        }
    }

    /** Column labels and rows of a result. */
    public static final class Table {
        public final List<String> names = new ArrayList<>();
        public final List<Object[]> rows = new ArrayList<>();

        public static Table of(ResultSet rs) throws SQLException {
            Table t = new Table();
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            for (int i = 1; i <= n; i++) {
                t.names.add(md.getColumnLabel(i));
            }
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 1; i <= n; i++) {
                    row[i - 1] = plain(rs.getObject(i));
                }
                t.rows.add(row);
            }
            return t;
        }

        static Object plain(Object v) {
            if (v instanceof java.sql.Clob) {
                try {
                    java.sql.Clob c = (java.sql.Clob) v;
                    return c.getSubString(1, (int) c.length());
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }
            if (v instanceof java.sql.Timestamp || v instanceof java.sql.Date) {
                return new Date(((Date) v).getTime());
            }
            if (v instanceof java.time.LocalDate) {
                return java.sql.Date.valueOf((java.time.LocalDate) v);
            }
            if (v instanceof java.time.LocalDateTime) {
                return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
            }
            return v;
        }
    }

    /** Where an entity, entry or sub-entry lives: its tables and columns, entries and reference fields. */
    public static final class EntityMeta {
        public final String name;
        public final List<String> tables = new ArrayList<>();
        public final Map<String, List<String>> columns = new LinkedHashMap<>();
        public final Map<String, EntityMeta> entries = new LinkedHashMap<>();
        public final Map<String, String> refs = new HashMap<>();
        /** "TABLE.COLUMN" -> its java.sql.Types type. */
        public final Map<String, Integer> types = new HashMap<>();
        public EntityMeta parent;

        EntityMeta(String name) {
            this.name = name;
        }

        public boolean isEntry() {
            return parent != null;
        }

        public String table() {
            return tables.get(0);
        }

        /** The id column: FID for an entity, FENTRYID for an entry, FDETAILID for a sub-entry. */
        public String idColumn() {
            return parent == null ? "FID" : (parent.parent == null ? "FENTRYID" : "FDETAILID");
        }

        /** The column that points to the parent row, or null for an entity. */
        public String parentColumn() {
            return parent == null ? null : parent.idColumn();
        }

        /** [table, column] that holds a field, or null: F + name, else F + name + ID. */
        public String[] column(String field) {
            String f = field.toUpperCase();
            if ("ID".equals(f)) {
                return new String[] {table(), idColumn()};
            }
            for (String cand : new String[] {"F" + f, "F" + f + "ID", f}) {
                for (Map.Entry<String, List<String>> e : columns.entrySet()) {
                    if (e.getValue().contains(cand)) {
                        return new String[] {e.getKey(), cand};
                    }
                }
            }
            return null;
        }

        /** The type of a field by its column: text, integer, decimal or boolean; "" for a reference, date or id. */
        public String fieldType(String field) {
            String[] c = refs.containsKey(field) || "id".equalsIgnoreCase(field) ? null : column(field);
            switch (c == null ? java.sql.Types.NULL : types.get(c[0] + "." + c[1])) {
                case java.sql.Types.VARCHAR: case java.sql.Types.CHAR: case java.sql.Types.CLOB:
                    return "text";
                case java.sql.Types.INTEGER: case java.sql.Types.SMALLINT: case java.sql.Types.TINYINT:
                    return "integer";
                case java.sql.Types.DECIMAL: case java.sql.Types.NUMERIC: case java.sql.Types.DOUBLE:
                    return "decimal";
                case java.sql.Types.BOOLEAN:
                    return "boolean";
                default:
                    return "";
            }
        }

        /** The field name a column is read back under. */
        public String field(String column) {
            if (column.equals(idColumn())) {
                return "id";
            }
            for (String ref : refs.keySet()) {
                String[] c = column(ref);
                if (c != null && c[1].equals(column)) {
                    return ref;
                }
            }
            String f = column.startsWith("F") ? column.substring(1) : column;
            return f.toLowerCase();
        }
    }
}

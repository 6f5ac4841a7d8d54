// Stand-in of the host platform's API (kd.bos.*), not the host: grouping with aggregates.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] keys;
    private final List<String> names = new ArrayList<>();
    private final List<Object[]> aggs = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
        for (String k : keys) {
            names.add(source.names.get(source.getRowMeta().getFieldIndex(k)));
        }
    }

    private GroupbyDataSet add(String kind, Object field, String alias) {
        aggs.add(new Object[] {kind, field});
        names.add(alias);
        return this;
    }

    public GroupbyDataSet count(String alias) {
        return add("count", null, alias);
    }

    public GroupbyDataSet countDistinct(String[] fields, String alias) {
        return add("countDistinct", fields, alias);
    }

    public GroupbyDataSet sum(String field) {
        return add("sum", field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        return add("sum", field, alias);
    }

    public GroupbyDataSet max(String field) {
        return add("max", field, field);
    }

    public GroupbyDataSet max(String field, String alias) {
        return add("max", field, alias);
    }

    /** The group's values of the field (nulls left out) joined with the separator. */
    public GroupbyDataSet groupConcat(String field, String alias, String separator) {
        return add("concat", new Object[] {field, separator}, alias);
    }

    public GroupbyDataSet agg(CustomAggFunction<?> fn, String field, String alias) {
        return add("custom", new Object[] {fn, field}, alias);
    }

    public DataSet finish() {
        DataSet source = this.source;
        List<Object[]> aggs = new ArrayList<>();
        List<String> fields = new ArrayList<>(source.names);
        for (Object[] a : this.aggs) {
            // an aggregate over an expression (e.g. sum("case when ... end")) is evaluated first
            if (a[1] instanceof String && !source.getRowMeta().hasField((String) a[1])) {
                fields.add(a[1] + " as agg_expr_" + fields.size());
                a = new Object[] {a[0], "agg_expr_" + (fields.size() - 1)};
            }
            aggs.add(a);
        }
        if (fields.size() > source.names.size()) {
            source = source.sql(String.join(", ", fields), null, null);
        }
        RowMeta meta = source.getRowMeta();
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : source.rest()) {
            List<Object> k = new ArrayList<>();
            for (String key : keys) {
                k.add(r[meta.getFieldIndex(key)]);
            }
            groups.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
        }
        List<Object[]> out = new ArrayList<>();
        for (Map.Entry<List<Object>, List<Object[]>> g : groups.entrySet()) {
            Object[] row = new Object[names.size()];
            int i = 0;
            for (Object k : g.getKey()) {
                row[i++] = k;
            }
            for (Object[] a : aggs) {
                row[i++] = aggregate((String) a[0], a[1], g.getValue(), meta);
            }
            out.add(row);
        }
        return new DataSet(names, out).from(this.source);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object aggregate(String kind, Object field, List<Object[]> rows, RowMeta meta) {
        if ("count".equals(kind)) {
            return rows.size();
        }
        if ("countDistinct".equals(kind)) {
            Set<List<Object>> seen = new HashSet<>();
            for (Object[] r : rows) {
                List<Object> k = new ArrayList<>();
                for (String f : (String[]) field) {
                    k.add(r[meta.getFieldIndex(f)]);
                }
                seen.add(k);
            }
            return seen.size();
        }
        if ("concat".equals(kind)) {
            Object[] p = (Object[]) field;
            int idx = meta.getFieldIndex((String) p[0]);
            StringBuilder text = new StringBuilder();
            for (Object[] r : rows) {
                if (r[idx] != null) {
                    text.append(text.length() == 0 ? "" : (String) p[1]).append(r[idx]);
                }
            }
            return text.toString();
        }
        if ("custom".equals(kind)) {
            Object[] p = (Object[]) field;
            CustomAggFunction fn = (CustomAggFunction) p[0];
            int idx = meta.getFieldIndex((String) p[1]);
            Object acc = fn.newAggregator();
            for (Object[] r : rows) {
                acc = fn.addValue(acc, r[idx]);
            }
            return fn.getResult(acc);
        }
        int idx = meta.getFieldIndex((String) field);
        Object best = null;
        BigDecimal sum = null;
        int n = 0;
        boolean whole = true;
        for (Object[] r : rows) {
            Object v = r[idx];
            if (v == null) {
                continue;
            }
            n++;
            if ("max".equals(kind) || "min".equals(kind)) {
                int c = best == null ? 0 : DataSet.compare(v, best);
                if (best == null || ("max".equals(kind) ? c > 0 : c < 0)) {
                    best = v;
                }
            } else {
                whole &= v instanceof Long || v instanceof Integer;
                BigDecimal d = new BigDecimal(v.toString());
                sum = sum == null ? d : sum.add(d);
            }
        }
        if ("max".equals(kind) || "min".equals(kind)) {
            return best;
        }
        if (sum == null) {
            return null;
        }
        if ("avg".equals(kind)) {
            return sum.divide(BigDecimal.valueOf(n), 10, BigDecimal.ROUND_HALF_UP);
        }
        return whole ? (Object) sum.longValue() : sum;
    }

    @Override
    public String toString() {
        return Arrays.toString(keys) + names;
    }
}

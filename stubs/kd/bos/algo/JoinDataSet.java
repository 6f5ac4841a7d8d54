// Stand-in of the host platform's API (kd.bos.*), not the host: a join of two DataSets on equal keys.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields) {
        this.leftFields = leftFields;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        String[] lf = leftFields != null ? leftFields : left.getRowMeta().getFieldNames();
        String[] rf = rightFields != null ? rightFields : (leftFields != null ? new String[0] : right.getRowMeta().getFieldNames());
        List<Object[]> lrows = left.rest();
        List<Object[]> rrows = right.rest();
        List<String> names = new ArrayList<>();
        List<int[]> picks = new ArrayList<>();
        for (String f : lf) {
            String[] p = alias(f);
            names.add(p[1]);
            // With one field list, a field the left side lacks is taken from the right side.
            boolean fromRight = rightFields == null && !left.getRowMeta().hasField(p[0]) && right.getRowMeta().hasField(p[0]);
            picks.add(fromRight ? new int[] {1, right.getRowMeta().getFieldIndex(p[0])}
                    : new int[] {0, left.getRowMeta().getFieldIndex(p[0])});
        }
        for (String f : rf) {
            String[] p = alias(f);
            names.add(p[1]);
            picks.add(new int[] {1, right.getRowMeta().getFieldIndex(p[0])});
        }
        List<Object[]> out = new ArrayList<>();
        boolean[] rightUsed = new boolean[rrows.size()];
        for (Object[] l : lrows) {
            boolean hit = false;
            for (int j = 0; j < rrows.size(); j++) {
                if (matches(l, rrows.get(j))) {
                    hit = true;
                    rightUsed[j] = true;
                    out.add(pick(picks, l, rrows.get(j)));
                }
            }
            if (!hit && (type == JoinType.LEFT || type == JoinType.FULL)) {
                out.add(pick(picks, l, null));
            }
        }
        if (type == JoinType.RIGHT || type == JoinType.FULL) {
            for (int j = 0; j < rrows.size(); j++) {
                if (!rightUsed[j]) {
                    out.add(pick(picks, null, rrows.get(j)));
                }
            }
        }
        return new DataSet(names, out).from(left, right);
    }

    private static String[] alias(String f) {
        String[] p = f.trim().split("(?i)\\s+as\\s+");
        return new String[] {p[0].trim(), p.length > 1 ? p[1].trim() : p[0].trim()};
    }

    private boolean matches(Object[] l, Object[] r) {
        for (String[] k : on) {
            Object a = l[left.getRowMeta().getFieldIndex(k[0])];
            Object b = r[right.getRowMeta().getFieldIndex(k[1])];
            if (a == null || b == null || DataSet.compare(a, b) != 0) {
                return false;
            }
        }
        return true;
    }

    private static Object[] pick(List<int[]> picks, Object[] l, Object[] r) {
        Object[] row = new Object[picks.size()];
        for (int i = 0; i < row.length; i++) {
            int[] p = picks.get(i);
            Object[] src = p[0] == 0 ? l : r;
            row[i] = src == null ? null : src[p[1]];
        }
        return row;
    }
}

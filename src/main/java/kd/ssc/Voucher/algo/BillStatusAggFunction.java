/*
 * Merges the statuses of a group into one text value for the platform's aggregation. Each group
 * starts from an insertion-ordered set, and each non-blank value is trimmed and added once.
 * Partial sets are merged, and the result joins the set with the separator.
 */
package kd.ssc.Voucher.algo;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataType;

/**
 * 单据下凭证的状态合并为一个值：各凭证状态相同时即为该状态，否则为出现过的各状态（按先后，去重）用分隔符连接，如 C;A
 */
public class BillStatusAggFunction extends CustomAggFunction<Set<String>> {

    /**
     * Written only between distinct statuses, never before the first or after the last.
     */
    private final char separator;

    /**
     * Registers under a fixed name with a string result; the caller picks the separator, for
     * example ';' to get C;A.
     */
    public BillStatusAggFunction(char separator) {
        super("BillStatusAggFunction", DataType.StringType);
        this.separator = separator;
    }

    @Override
    public Set<String> newAggregator() {
        // LinkedHashSet keeps first-seen order and drops repeats, so C, A, C yields C;A, and a
        // group whose values are all A yields A.
        return new LinkedHashSet<>();
    }

    @Override
    public Set<String> addValue(Set<String> aggregator, Object value) {
        // Null and blank values are skipped, so a group holding only such values ends with an
        // empty set and an empty result.
        if (value != null && !value.toString().trim().isEmpty()) {
            aggregator.add(value.toString().trim());
        }
        return aggregator;
    }

    @Override
    public Set<String> combineAggregator(Set<String> a, Set<String> b) {
        a.addAll(b);
        return a;
    }

    @Override
    public Object getResult(Set<String> aggregator) {
        return String.join(String.valueOf(separator), aggregator);
    }
}

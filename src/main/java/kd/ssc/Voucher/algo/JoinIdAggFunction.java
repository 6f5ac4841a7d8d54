/*
 * Joins a group's ids into one comma-separated string. Values are trimmed and appended to a
 * builder, and blanks are skipped. Partial builders are concatenated with a comma only between two
 * non-empty sides.
 */
package kd.ssc.Voucher.algo;

import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataType;

/**
 * 分组内的id用逗号连接（空值跳过），如 101,102
 */
public class JoinIdAggFunction extends CustomAggFunction<StringBuilder> {

    private static final String SEPARATOR = ",";

    public JoinIdAggFunction() {
        super("JoinIdAggFunction", DataType.StringType);
    }

    @Override
    public StringBuilder newAggregator() {
        return new StringBuilder();
    }

    @Override
    public StringBuilder addValue(StringBuilder aggregator, Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return aggregator;
        }
        // The comma goes only before the second and later ids, so 101, null, " 102 " gives 101,102
        // with no leading or doubled comma.
        if (aggregator.length() > 0) {
            aggregator.append(SEPARATOR);
        }
        return aggregator.append(value.toString().trim());
    }

    @Override
    public StringBuilder combineAggregator(StringBuilder a, StringBuilder b) {
        // An empty b adds nothing, and an empty a takes b with no leading comma, so combining ""
        // with "7,8" gives "7,8". Repeated ids are kept.
        if (b.length() == 0) {
            return a;
        }
        if (a.length() > 0) {
            a.append(SEPARATOR);
        }
        return a.append(b);
    }

    @Override
    public Object getResult(StringBuilder aggregator) {
        return aggregator.toString();
    }
}

// Stand-in of the host platform's API (kd.bos.*), not the host: builds a DataSet row by row.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataSetBuilder {
    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    public DataSetBuilder append(Object[] row) {
        rows.add(row.clone());
        return this;
    }

    public DataSet build() {
        return new DataSet(new ArrayList<>(Arrays.asList(meta.getFieldNames())), rows);
    }
}

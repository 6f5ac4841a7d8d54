// Stand-in of the host platform's API (kd.bos.*), not the host: the data set engine's entry point.
package kd.bos.algo;

public class Algo {
    /** An engine instance named for the caller. */
    public static Algo create(String name) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        return new DataSetBuilder(meta);
    }

    public static AlgoContext newContext() {
        return new AlgoContext();
    }
}

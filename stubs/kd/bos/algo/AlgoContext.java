// Stand-in of the host platform's API (kd.bos.*), not the host: a scope of data sets (nothing to free in the stand-in).
package kd.bos.algo;

public class AlgoContext implements AutoCloseable {
    @Override
    public void close() {
    }
}

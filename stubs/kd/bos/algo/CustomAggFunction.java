// Stand-in of the host platform's API (kd.bos.*), not the host: a user-written aggregate.
package kd.bos.algo;

public abstract class CustomAggFunction<T> {
    private final String name;
    private final DataType type;

    protected CustomAggFunction(String name, DataType type) {
        this.name = name;
        this.type = type;
    }

    public abstract T newAggregator();

    public abstract T addValue(T aggregator, Object value);

    public abstract T combineAggregator(T a, T b);

    public abstract Object getResult(T aggregator);
}

// Stand-in of the host platform's API (kd.bos.*), not the host.
package kd.bos.algo;

public class DataType {
    public static final DataType StringType = new DataType();
    public static final DataType LongType = new DataType();
    public static final DataType BigDecimalType = new DataType();
}

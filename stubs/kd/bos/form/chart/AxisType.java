// Stand-in of the host platform's API (kd.bos.*), not the host: the kind of a chart axis.
package kd.bos.form.chart;

public enum AxisType {
    category, value, time, log
}

// Stand-in of the host platform's API (kd.bos.*), not the host: a side of a chart.
package kd.bos.form.chart;

public enum Position {
    top, bottom, left, right
}

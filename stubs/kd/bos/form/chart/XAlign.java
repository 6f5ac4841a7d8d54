// Stand-in of the host platform's API (kd.bos.*), not the host: a horizontal alignment.
package kd.bos.form.chart;

public enum XAlign {
    left, center, right
}

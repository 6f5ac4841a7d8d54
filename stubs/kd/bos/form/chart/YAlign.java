// Stand-in of the host platform's API (kd.bos.*), not the host: a vertical alignment.
package kd.bos.form.chart;

public enum YAlign {
    top, center, bottom
}

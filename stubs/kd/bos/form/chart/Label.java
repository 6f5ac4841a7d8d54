// Stand-in of the host platform's API (kd.bos.*), not the host: the labels of a chart series.
package kd.bos.form.chart;

public class Label {
    private boolean show = true;
    private String formatter;

    public void setShow(boolean show) {
        this.show = show;
    }

    public void setFormatter(String formatter) {
        this.formatter = formatter;
    }

    @Override
    public String toString() {
        return show ? (formatter == null ? "labels" : "labels " + formatter) : "no labels";
    }
}

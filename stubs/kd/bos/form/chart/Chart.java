// Stand-in of the host platform's API (kd.bos.*), not the host: a chart control: axes and series are built, then bindData
// shows them (the runner's output gets one line per axis and series).
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Chart extends Control {
    private final List<Axis> axes = new ArrayList<>();
    private final List<BarSeries> series = new ArrayList<>();

    public void clearData() {
        axes.clear();
        series.clear();
    }

    /**
     * These setters for margin, legend and tooltip ignore their arguments here, so nothing they
     * set reaches the output; the platform's chart applies them.
     */
    public void setMargin(Position position, String value) {
    }

    public void setLegendAlign(XAlign x, YAlign y) {
    }

    public void setLegendPropValue(String key, Object value) {
    }

    public void setShowTooltip(boolean show) {
    }

    public Axis createXAxis(String name, AxisType type) {
        Axis a = new Axis(name, type);
        axes.add(a);
        return a;
    }

    public Axis createYAxis(String name, AxisType type) {
        return createXAxis(name, type);
    }

    public BarSeries createBarSeries(String name) {
        BarSeries s = new BarSeries(name);
        series.add(s);
        return s;
    }

    public void bindData(Object args) {
        for (Axis a : axes) {
            view.log("chart " + key + " axis " + a);
        }
        for (BarSeries s : series) {
            view.log("chart " + key + " series " + s);
        }
    }
}

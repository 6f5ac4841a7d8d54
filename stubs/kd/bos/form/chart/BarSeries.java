// Stand-in of the host platform's API (kd.bos.*), not the host: a bar series of a chart: its data, stack and look.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BarSeries {
    private final String name;
    private final Label label = new Label();
    private final List<List<Object>> funcPaths = new ArrayList<>();
    private Number[] data = new Number[0];
    private String stack;
    private String color;
    private String barWidth;

    BarSeries(String name) {
        this.name = name;
    }

    public void setBarWidth(String barWidth) {
        this.barWidth = barWidth;
    }

    public void setStack(String stack) {
        this.stack = stack;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Label getLabel() {
        return label;
    }

    public void setData(Number[] data) {
        this.data = data;
    }

    public void addFuncPath(List<Object> path) {
        funcPaths.add(path);
    }

    @Override
    public String toString() {
        return name + " " + Arrays.toString(data) + (stack == null ? "" : " stack " + stack) + " " + color + " " + barWidth + " " + label;
    }
}

// Stand-in of the host platform's API (kd.bos.*), not the host: a star rating control.
package kd.bos.form.control;

public class Rate extends Control {
    private Object rateScore;

    public void setRateScore(Object rateScore) {
        this.rateScore = rateScore;
        view.log("rate " + key + " " + rateScore);
    }
}

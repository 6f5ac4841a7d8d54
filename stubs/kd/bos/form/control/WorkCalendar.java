// Stand-in of the host platform's API (kd.bos.*), not the host: the work calendar panel. It keeps the
// year, the days' data and today the plugin sets, logs what it shows, and holds the dates the user
// picked (the step "pickDate" picks one and fires the click).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WorkCalendar extends Control {
    private int year;
    private List<Map<String, String>> workDataList = new ArrayList<>();
    private String today;
    private List<String> dateList = new ArrayList<>();

    public void setYear(int year) {
        this.year = year;
    }

    public void setWorkDataList(List<Map<String, String>> workDataList) {
        this.workDataList = workDataList;
    }

    public void setToday(String today) {
        this.today = today;
    }

    /** Sends the year, days and today to the panel. */
    public void setData() {
        if (view != null) {
            view.log("calendar " + key + " " + year + " today " + today + " days " + workDataList);
        }
    }

    public List<String> getDateList() {
        return dateList;
    }

    public void setDateList(List<String> dateList) {
        this.dateList = dateList;
    }
}

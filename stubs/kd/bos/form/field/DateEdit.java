// Stand-in of the host platform's API (kd.bos.*), not the host: a date field's editor with its range.
package kd.bos.form.field;

import java.util.Date;

public class DateEdit extends FieldEdit {
    private Date minDate;
    private Date maxDate;

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
        view.log("min date " + key + " " + stub.Show.text(minDate));
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
        view.log("max date " + key + " " + stub.Show.text(maxDate));
    }
}

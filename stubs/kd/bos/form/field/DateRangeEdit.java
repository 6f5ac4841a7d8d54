// Stand-in of the host platform's API (kd.bos.*), not the host: a date-range field's editor: the latest date it offers.
package kd.bos.form.field;

import java.util.Date;

public class DateRangeEdit extends FieldEdit {
    private Date maxDate;

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
        view.log("max date " + key + " set");
    }
}

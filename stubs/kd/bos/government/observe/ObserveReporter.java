// Stand-in of the host platform's API (kd.bos.*), not the host: metrics reporting; the stand-in keeps
// the last reports so a run can see them.
package kd.bos.government.observe;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ObserveReporter {
    public static final List<String> RECORDS = new ArrayList<>();

    public static void record(String app, String group, String name, Date time, Map<String, String> labels, long count,
            long cost) {
        RECORDS.add(name + " " + labels + " count=" + count);
    }
}

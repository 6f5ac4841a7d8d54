// Stand-in of the host platform's API (kd.bos.*), not the host: a skill's pulled data.
package kd.bos.ext.fi.fatvs.skilldata;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class SkillRunResult {
    private Date date;
    private int totalCount;
    private int failCount;
    private List<Map<String, String>> data;

    public void setDate(Date date) {
        this.date = date;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public void setData(List<Map<String, String>> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "date " + stub.Show.text(date) + " total " + totalCount + " fail " + failCount + " data " + data;
    }
}

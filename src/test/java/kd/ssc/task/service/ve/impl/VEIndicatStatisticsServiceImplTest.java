/*
 * Drives VEIndicatStatisticsServiceImpl.indicatStatistics with history rows of centre 501
 * completed in one month and with stubbed indicator platform replies: the period ranges to compute
 * and whether the push succeeds. The tests check monthly and yearly values pushed per centre and
 * for the root, the stored task_veindicatstatistics row, reuse of that row on a rerun, a failed
 * push, and a stored yearly row of a centre missing from the duty list.
 */
package kd.ssc.task.service.ve.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;

import org.junit.Test;

import stub.Host;

public class VEIndicatStatisticsServiceImplTest {

    /**
     * All history rows complete on the 10th of month, so they fall in that month. Only the two
     * monthly codes get a range, so yearly values in the output are the service's own.
     */
    private static Host run(String month, boolean push) {
        String done = month + "-10 10:00:00";
        return Host.start("{\"rows\":{\"bos_org\":[{\"id\":501,\"name\":\"C1\"}],"
                + "\"ssc_dutymanage\":[{\"id\":601,\"sscorg\":501,\"sscbusinesstype\":\"1\"}],"
                + "\"task_tasktype\":[{\"id\":7,\"qualityjudge\":\"0\"},{\"id\":8,\"qualityjudge\":\"1\"}],"
                + "\"task_taskhistory\":["
                + "{\"sscid\":501,\"personid\":11,\"tasktypeid\":7,\"pooltype\":\"2\",\"completetime\":\"" + done + "\",\"firstcostwaittime\":10,\"autoprocessresult\":\"1\"},"
                + "{\"sscid\":501,\"personid\":11,\"tasktypeid\":7,\"pooltype\":\"2\",\"completetime\":\"" + done + "\",\"firstcostwaittime\":20,\"autoprocessresult\":\"\"},"
                + "{\"sscid\":501,\"personid\":12,\"tasktypeid\":7,\"pooltype\":\"2\",\"completetime\":\"" + done + "\",\"firstcostwaittime\":30,\"autoprocessresult\":\"\"},"
                + "{\"sscid\":501,\"personid\":13,\"tasktypeid\":8,\"pooltype\":\"2\",\"completetime\":\"" + done + "\",\"firstcostwaittime\":99}]},"
                + "\"replies\":{\"IndicatBizServiceHelper.getIndicatPeriodRange\":{\"fssc_pcv_total_m\":[\"" + month
                + "\"],\"fssc_rpa_aduitrules_m\":[\"" + month + "\"]},"
                + "\"IndicatBizServiceHelper.pushIndicatData\":" + push + ",\"IndicatBizServiceHelper.cleanIndicatPeriodRange\":true},"
                + "\"plugin\":\"kd.ssc.task.service.ve.impl.VEIndicatStatisticsServiceImpl\"}").step("{\"call\":\"indicatStatistics\"}");
    }

    @Test
    public void mg27_monthAndYearIndicatorsSavedAndPushed() {
        String month = LocalDate.now().minusMonths(1).toString().substring(0, 7);
        Host h = run(month, true);
        String pushed = h.text();
        // 3 tasks of judged types, 2 persons, wait 60, 1 automated: volume 3, rpa 33.33 %
        assertTrue(pushed, pushed.contains("indicator pushed fssc_pcv_total_m@" + month + "[501/C1]=3.00"));
        assertTrue(pushed, pushed.contains("fssc_rpa_aduitrules_m@" + month + "[501/C1]=33.33"));
        // The root value equals centre 501's because it is the only centre with rows; yearly codes
        // use the year, which is the first four characters of month.
        assertTrue(pushed, pushed.contains("fssc_rpa_aduitrules_m@" + month + "[ALL/ALL/root]=33.33"));
        assertTrue(pushed, pushed.contains("fssc_rpa_aduitrules_y@" + month.substring(0, 4) + "[ALL/ALL/root]=33.33"));
        assertTrue(pushed, pushed.contains("fssc_pcv_total_y@" + month.substring(0, 4) + "[501/C1]=3.00"));
        String rows = String.join("\n", h.print(com.alibaba.fastjson.JSON.parseObject("{\"entity\":\"task_veindicatstatistics\","
                + "\"select\":\"period,sscid,sscpcvtotal,processorcount,sscsharedprocessvolume,sscpcvduration\","
                + "\"filter\":[[\"period\",\"=\",\"" + month + "\"],[\"sscid\",\"=\",501]]}")));
        // 3 counts the three type-7 rows and not the type-8 row (wait 99), since 20.00 is (10 + 20
        // + 30) / 3; 2 is persons 11 and 12, and 1.50 is 3 / 2.
        assertTrue(rows, rows.contains(month + ", 501, 3, 2, 1.50, 20.00"));
        // a second run reads the stored month instead of recomputing it
        h.step("{\"sql\":\"delete from t_tk_taskhistory\"}").out.clear();
        assertTrue(h.step("{\"call\":\"indicatStatistics\"}").text().contains("indicator pushed fssc_pcv_total_m@" + month + "[501/C1]=3.00"));
    }

    @Test
    public void mg27_failedPushThrows() {
        Host h = run(LocalDate.now().minusMonths(1).toString().substring(0, 7), false);
        assertTrue(h.text(), h.text().contains("指标推送失败。"));
        // Without replies, the stub gives empty period ranges; the split length less one counts
        // occurrences of "exception", and zero is expected.
        assertEquals(0, Host.start("{\"plugin\":\"kd.ssc.task.service.ve.impl.VEIndicatStatisticsServiceImpl\"}")
                .step("{\"call\":\"indicatStatistics\"}").text().split("exception").length - 1);
    }

    @Test
    public void mg27_storedYearRowOfUnlistedCentreSkipped() {
        String month = LocalDate.now().toString().substring(0, 7);
        // a stored yearly row of centre 502, which is not in the centre list
        Host h = run(month, true).step("{\"sql\":\"insert into t_org_org (fid, fname) values (502, 'C2')\"}")
                .step("{\"sql\":\"insert into t_tk_veindicatstatistics (fid, fperiod, fsscid) values (9, '" + month.substring(0, 4) + "', 502)\"}");
        h.out.clear();
        String out = h.step("{\"call\":\"indicatStatistics\"}").text();
        assertTrue(out, !out.contains("exception") && out.contains("indicator pushed fssc_pcv_total_y@" + month.substring(0, 4)));
    }
}

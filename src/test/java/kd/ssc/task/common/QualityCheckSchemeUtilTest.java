/*
 * Drives QualityCheckSchemeUtil through Host: start and run load scheme 901 over thirteen finished
 * tasks and call qualityCheckByImplement, while libs seeds existing sample libraries, quality
 * tasks and checkpoint records for the static helpers. Each test builds a fresh Host, so rows
 * written by one test never reach another, and assertions read tables back with SQL. Expected
 * sample counts follow from the seeded predict values, bill amounts, orgs and auto-process flags,
 * traced below.
 */
package kd.ssc.task.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.task.workcalendar.pojo.RemainingTimeInfo;
import stub.Host;

public class QualityCheckSchemeUtilTest {

    /** Finished tasks: bill 801 x6 (orgs 502/503, autoprocess 0), bill 802 x4 (org 502, autoprocess 1), three that never qualify. */
    private static String history() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            // The first six iterations give ids 2001 to 2006 with predict 0 to 5; the last four
            // give 2005 + i, that is 2011 to 2014 with predict 6 to 9.
            boolean first = i < 6;
            b.append(task(first ? 2001 + i : 2005 + i, first ? 801 : 802, first ? 502 + i % 2 : 502, "3", "2", i, first ? "0" : "1"));
        }
        // Excluded rows: 2021 has state 4, 2022 pool type 1, and 2023 org 504, which the scheme
        // does not select.
        return b.append(task(2021, 801, 502, "4", "2", 0, "0")).append(task(2022, 801, 502, "3", "1", 0, "0"))
                .append(task(2023, 801, 504, "3", "2", 0, "0")).toString();
    }

    private static String task(int id, int bill, int org, String state, String pool, int predict, String auto) {
        // Derived values: billid is id + 3000, personid is org + 100 and amount is predict × 100,
        // so task 2004 has bill 5004 and amount 300.
        return "{\"id\":" + id + ",\"billid\":\"" + (id + 3000) + "\",\"subject\":\"s" + id + "\",\"pooltype\":\"" + pool
                + "\",\"state\":\"" + state + "\",\"tasktypeid\":701,\"orgid\":" + org + ",\"sscid\":501,\"billtype\":" + bill
                + ",\"personid\":" + (org + 100) + ",\"completetime\":\"2026-12-01 10:00:00\",\"predictvalue\":" + predict
                + ",\"autoprocess\":\"" + auto + "\",\"bizdata_tag\":\"{\\\"amount\\\":" + (predict * 100) + "}\"},";
    }

    /**
     * Type 701 is the one the scheme samples and 710 the type run gives to created quality tasks;
     * bill types 801 and 802 bind forms F1 and F2.
     */
    private static final String BASE = "\"bos_org\":[{\"id\":501,\"name\":\"SSC\"},{\"id\":502},{\"id\":503}],"
            + "\"task_tasktype\":[{\"id\":701,\"qualityjudge\":\"0\"},{\"id\":710,\"qualityjudge\":\"1\"}],"
            + "\"task_taskbill\":[{\"id\":801,\"bindbill\":\"F1\"},{\"id\":802,\"bindbill\":\"F2\"}],";

    /** Scheme 901 with the given extra members and bill entries (ids 9011, 9012). */
    private static Host start(String scheme, String rows) {
        // Members in the scheme argument follow the defaults, so a repeated key such as
        // taskbillentry or samplingmethod replaces the default. The SQL maps form F1 to
        // er_dailyreimbursebill.
        return Host.start("{\"rows\":{" + BASE + "\"task_taskhistory\":[" + history() + "],"
                + "\"task_qualitycheckscheme\":[{\"id\":901,\"number\":\"S1\",\"status\":\"A\",\"ssccenter\":501,\"tasktype\":701,"
                + "\"dismethod\":\"2\",\"samplingmethod\":1,\"taskduration\":8,\"selectedorg\":[{\"fbasedataid\":502},{\"fbasedataid\":503}],"
                + "\"taskbillentry\":[{\"id\":9011,\"multaskbill\":801,\"samplesize\":3,\"scale\":50},{\"id\":9012,\"multaskbill\":802,"
                + "\"samplesize\":10,\"scale\":50}]" + scheme + "}]" + rows + "},"
                + "\"sql\":[\"INSERT INTO T_META_FORMDESIGN (FID,FNUMBER) VALUES ('F1','er_dailyreimbursebill')\"],"
                + "\"plugin\":\"kd.ssc.task.common.QualityCheckSchemeUtil\"}");
    }

    private static Host run(String scheme) {
        // Adds quality task type 710 and calls qualityCheckByImplement on scheme 901 with false,
        // the flag the smart tests pass as true.
        return start(",\"qualitychecktasktype\":710" + scheme, "")
                .step("{\"callRows\":\"qualityCheckByImplement\",\"args\":[{\"load\":\"task_qualitycheckscheme\",\"id\":901},false]}");
    }

    private static List<String> rows(Host h, String sql) {
        List<String> l = h.print(JSON.parseObject("{\"sql\":\"" + sql + "\"}"));
        // Drops the first printed line, the column header, so lists hold only data rows.
        return l.subList(1, l.size());
    }

    private static final String PER_BILL = "select FBILLTYPE, count(*) from t_tk_task group by FBILLTYPE order by 1";

    @Test
    public void qs19_schemeBuildsLibraryAndQualityTasks() {
        Host h = run("");
        // Seven samples: entry 9011 takes 3 of the 6 bill-801 tasks, and entry 9012 wants 10 but
        // only 4 bill-802 tasks exist.
        assertTrue(h.text().contains("result: {num=7}"));
        assertEquals("[  [C, 0, 7, 1, 901]]", rows(h, "select FSTATUS, FSTATE, FTOTALNUM, FEXPIRESTATE, FCHECKSCHEMEID from t_tk_checksamplelibrary").toString());
        assertEquals("[  [9011, 3],   [9012, 4]]", rows(h, "select FSCHEMEENTRYID, count(*) from t_tk_checksamplelibentry group by FSCHEMEENTRYID order by 1").toString());
        // Running the scheme also moves its status from A to C.
        assertEquals("[  [C]]", rows(h, "select FSTATUS from t_tk_qualitycheckscheme").toString());
        // All seven tasks share state 10, pool 0, quality state 0, type 710 and rest time 8 from
        // the scheme's taskduration.
        assertEquals("[  [10, 0, 0, 710, 8.0000000000, 7]]", rows(h, "select FSTATE, FPOOLTYPE, FQUALITYSTATE, FTASKTYPEID, FRESTTIME, count(*)"
                + " from t_tk_task group by FSTATE, FPOOLTYPE, FQUALITYSTATE, FTASKTYPEID, FRESTTIME").toString());
    }

    @Test
    public void qs19_noTaskDeletesLibraryAndFailureReportsMinusOne() {
        // Auto-process 1 with only bill 801, whose tasks all have autoprocess 0, leaves no
        // candidate.
        Host h = run(",\"isautoprocess\":\"1\",\"taskbillentry\":[{\"multaskbill\":801,\"samplesize\":3}]");
        assertTrue(h.text().contains("result: {num=0}"));
        // With no tasks the library row is removed and the scheme stays status A.
        assertEquals("[  [0, A]]", rows(h, "select (select count(*) from t_tk_checksamplelibrary), FSTATUS from t_tk_qualitycheckscheme").toString());
        // Without qualitychecktasktype the run fails: num is -1 and neither a library nor a task
        // is written.
        h = start("", "").step("{\"callRows\":\"qualityCheckByImplement\",\"args\":[{\"load\":\"task_qualitycheckscheme\",\"id\":901},false]}");
        assertTrue(h.text().contains("num=-1"));
        assertEquals("[  [0, 0]]", rows(h, "select (select count(*) from t_tk_checksamplelibrary), count(*) from t_tk_task").toString());
    }

    @Test
    public void qs20_customTimeframeIncludesWholeEndDay() {
        String frame = ",\"timeframe\":\"4\",\"startdate\":\"2026-11-01 00:00:00\",\"enddate\":";
        // Tasks completed at 10:00 on the day after the end date fall outside; moving the end date
        // to that day at midnight takes all seven, so the end day counts in full.
        assertTrue(run(frame + "\"2026-11-30 00:00:00\"").text().contains("result: {num=0}"));
        assertTrue(run(frame + "\"2026-12-01 00:00:00\"").text().contains("result: {num=7}"));
    }

    @Test
    public void qs20_percentageRoundsUpPerBillEntry() {
        // Sampling method 0 uses each entry's scale of 50%: 6 bill-801 tasks give 3 and 4 bill-802
        // tasks give 2.
        Host h = run(",\"samplingmethod\":0");
        assertTrue(h.text().contains("result: {num=5}"));
        assertEquals("[  [801, 3],   [802, 2]]", rows(h, PER_BILL).toString());
    }

    @Test
    public void qs20_billConditionAndAutoProcessNarrowCandidates() {
        // Auto-process 0 and amount >= 300 leave 2004 to 2006 (amounts 300, 400, 500); sample size
        // 9 exceeds that, so all three are taken.
        Host h = run(",\"isautoprocess\":\"0\",\"taskbillentry\":[{\"multaskbill\":801,\"samplesize\":9,"
                + "\"conditionjson\":\"{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"amount\\\",\\\"compareType\\\":\\\">=\\\",\\\"value\\\":300}]}\"}]");
        assertEquals("[  [2004],   [2005],   [2006]]", rows(h, "select FSOURCETASKID from t_tk_task order by 1").toString());
    }

    @Test
    public void qs20_kdccBillsFilteredInBillTableAndByCredit() {
        // Host.start is rerun with the first scenario plus a credit reply, and the UPDATE marks
        // every bill type as the KDCC external system.
        Host h = Host.start(start(",\"qualitychecktasktype\":710,\"taskbillentry\":[{\"multaskbill\":801,\"samplesize\":9,"
                + "\"conditionjson\":\"{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"amount\\\",\\\"compareType\\\":\\\">=\\\",\\\"value\\\":300}]}\","
                + "\"creditjson_tag\":\"{\\\"appObj\\\":\\\"A1\\\"}\"}]", ",\"task_externalerp\":[{\"id\":9,\"number\":\"KDCC\"}],"
                + "\"er_dailyreimbursebill\":[{\"id\":5001,\"amount\":100},{\"id\":5004,\"amount\":400},{\"id\":5006,\"amount\":600}]").scenario
                .fluentPut("replies", JSON.parseObject("{\"CreditService.filterBillIds\":[5004,5005]}")).toJSONString())
                .step("{\"sql\":\"UPDATE t_tk_taskbill SET FEXTERNALERPID = 9\"}")
                .step("{\"callRows\":\"qualityCheckByImplement\",\"args\":[{\"load\":\"task_qualitycheckscheme\",\"id\":901},false]}");
        // The amount condition is read from the bill table, not bizdata: bills 5004 (400) and 5006
        // (600) pass and 5005 has no row. The credit reply keeps 5004 and 5005, so only 5004, task
        // 2004, remains.
        assertEquals("[  [2004]]", rows(h, "select FSOURCETASKID from t_tk_task order by 1").toString());
    }

    @Test
    public void qs21_dimensionAverageSpreadsOverOrgs() {
        // Bill 801 has three tasks in org 502 (2001, 2003, 2005) and three in 503, so size 4
        // spread by orgid gives 2 each.
        Host h = run(",\"samplingtype\":\"2\",\"dimension\":\"orgid\",\"taskbillentry\":[{\"multaskbill\":801,\"samplesize\":4}]");
        assertTrue(h.text().contains("result: {num=4}"));
        assertEquals("[  [502, 2],   [503, 2]]", rows(h, "select FORGID, count(*) from t_tk_task group by FORGID order by 1").toString());
    }

    /**
     * Smart scheme 951 samples bills 801 and 802 of type 701 in orgs 502 and 503, size 5 or 50%;
     * callers close the JSON after adding samplingmethod.
     */
    private static final String SMART = ",\"task_smartcheckscheme\":[{\"id\":951,\"number\":\"SM\",\"ssccenter\":501,\"qualitychecktasktype\":710,"
            + "\"dismethod\":\"2\",\"samplesize\":5,\"percentage\":50,\"taskbill\":[{\"fbasedataid\":801},{\"fbasedataid\":802}],"
            + "\"tasktype\":[{\"fbasedataid\":701}],\"selectedorg\":[{\"fbasedataid\":502},{\"fbasedataid\":503}]";

    @Test
    public void qs22_smartSchemeTakesHighestPredictions() {
        // Passing true selects the smart path for a task_smartcheckscheme.
        Host h = start("", SMART + ",\"samplingmethod\":1}]").step("{\"callRows\":\"qualityCheckByImplement\",\"args\":"
                + "[{\"load\":\"task_smartcheckscheme\",\"id\":951},true]}");
        assertTrue(h.text().contains("result: {num=5}"));
        // The five highest predict values are 2014 (9) down to 2011 (6), then 2006 (5).
        assertEquals("[  [2006],   [2011],   [2012],   [2013],   [2014]]", rows(h, "select FSOURCETASKID from t_tk_task order by 1").toString());
        assertEquals("[  [951, 5]]", rows(h, "select FSMARTCHECKSCHEMEID, FTOTALNUM from t_tk_checksamplelibrary where FISSMART").toString());
        h = start("", SMART + ",\"samplingmethod\":0}]").step("{\"callRows\":\"qualityCheckByImplement\",\"args\":"
                + "[{\"load\":\"task_smartcheckscheme\",\"id\":951},true]}");
        // Method 0 takes the smart percentage per bill: 50% of 6 is 3 and of 4 is 2.
        assertEquals("[  [801, 3],   [802, 2]]", rows(h, PER_BILL).toString());
    }
    /** Libraries 3001 (scheme 901: 4001 pending, 4002 overdue in progress), 3002 (smart 951, empty), 3003 (4003 in progress, 4101 done). */
    private static Host libs() {
        return Host.start("{\"rows\":{" + BASE + "\"task_checkingpoint\":[{\"id\":1001,\"number\":\"CP1\"},{\"id\":1002,\"number\":\"CP2\"}],"
                + "\"task_qualitycheckscheme\":[{\"id\":901,\"number\":\"S1\",\"ssccenter\":501,\"taskduration\":8,\"isautoprocess\":\"1\","
                + "\"cpentry\":[{\"cpname\":1001,\"cpnumber\":\"CP1\"},{\"cpname\":1002,\"cpnumber\":\"CP2\"}]}],"
                + "\"task_smartcheckscheme\":[{\"id\":951,\"number\":\"SM\",\"cpentry\":[{\"cpname\":1001}]}],"
                + "\"task_qualitysamplelibrary\":[{\"id\":3001,\"checkscheme\":901,\"totalnum\":3,\"state\":\"0\",\"expirestate\":\"1\"},"
                + "{\"id\":3002,\"issmart\":\"1\",\"smartcheckscheme\":951},{\"id\":3003,\"checkscheme\":901,\"totalnum\":2,\"state\":\"0\"}],"
                + "\"task_task\":[{\"id\":4001,\"qualitysamplelibrary\":3001,\"pooltype\":\"0\",\"personid\":0,\"sourcetaskid\":2001},"
                + "{\"id\":4002,\"qualitysamplelibrary\":3001,\"pooltype\":\"1\",\"personid\":7,\"expirestate\":\"2\"},"
                + "{\"id\":4003,\"qualitysamplelibrary\":3003,\"pooltype\":\"1\",\"personid\":7,\"receivetime\":\"2026-12-01 09:00:00\"}],"
                + "\"task_taskhistory\":[{\"id\":4101,\"qualitysamplelibrary\":3003,\"pooltype\":\"2\",\"qualityresult\":\"1\",\"sourcetaskid\":2002}],"
                + "\"task_qualitymessagerecord\":[{\"id\":5001,\"point\":1001,\"qualitycheck\":4002,\"ischeckok\":\"1\","
                + "\"entryentity\":[{\"messagetype\":\"0\",\"datetime\":\"2026-12-01 10:00:00\"}]},"
                + "{\"id\":5002,\"point\":1001,\"qualitycheck\":4101,\"handlemethod\":\"1\",\"rebackcount\":1},"
                + "{\"id\":5003,\"point\":1001,\"qualitycheck\":4101,\"reviewmethod\":\"2\",\"rebackcount\":1,\"ischeckok\":\"1\"}]},"
                + "\"plugin\":\"kd.ssc.task.common.QualityCheckSchemeUtil\"}");
    }

    private static DynamicObject task(long id) {
        // Loads a task_task row by id, since the util's methods take DynamicObject input.
        return BusinessDataServiceHelper.loadSingle(id, "task_task");
    }

    private static final String LIB = "select FID, FSTATE, FTOTALNUM, FEXPIRESTATE from t_tk_checksamplelibrary order by 1";

    @Test
    public void qs23_libraryBeginAndPlanFinishTimes() {
        Host h = libs();
        Date begin = new Date(1764579600000L);
        // Both start-time calls reach library 3003 through task 4003; only the first time is
        // stored and the later current time is ignored.
        QualityCheckSchemeUtil.setStartTimeBatch(Collections.singletonMap(task(4003), begin));
        QualityCheckSchemeUtil.setStartTimeBatch(Collections.singletonMap(task(4003), new Date()));
        // Library 3001 has no begin time, so its plan finish time also stays null.
        QualityCheckSchemeUtil.setPlanEndTime(new DynamicObject[] {task(4003), task(4002)});
        assertEquals("[  [3001, null, null],   [3003, 2025-12-01 09:00:00, 2026-12-01 09:00:00]]", rows(h, "select FID, FCHECKBEGINTIME,"
                + " FPLANFINISHTIME from t_tk_checksamplelibrary where FID <> 3002 order by 1").toString());
        // With no scheme the begin time is returned unchanged.
        assertEquals(begin, QualityCheckSchemeUtil.getPlanFinishTime(null, begin));
        DynamicObject noCenter = BusinessDataServiceHelper.newDynamicObject("task_qualitycheckscheme");
        noCenter.set("taskduration", 8);
        // A scheme without ssccenter adds taskduration as plain hours: 8 × 3,600,000 ms.
        assertEquals(new Date(begin.getTime() + 8 * 3600000L), QualityCheckSchemeUtil.getPlanFinishTime(noCenter, begin));
    }

    @Test
    public void qs24_librariesWithoutPendingTaskAreDistributed() {
        // Library 3003 is first marked overdue to show the expire state is kept through
        // distribution.
        Host h = libs().step("{\"sql\":\"update t_tk_checksamplelibrary set FEXPIRESTATE = '2' where FID = 3003\"}");
        QualityCheckSchemeUtil.changeQualitySampleLib4DisTask(new HashSet<>(Arrays.asList(3001L, 3003L)));
        // 3001 still has undistributed task 4001 (pool 0), so its state stays 0; 3003 has none and
        // becomes 1 with expire state 2; 3002 was not passed and is unchanged.
        assertEquals("[  [3001, 0, 3, 1],   [3002, null, 0, null],   [3003, 1, 2, 2]]", rows(h, LIB).toString());
    }

    @Test
    public void qs25_deletedTasksReduceLibrary() {
        Host h = libs();
        // Removing one task from 3001 lowers its total from 3 to 2, and with overdue task 4002
        // left its expire state becomes 2.
        assertTrue(QualityCheckSchemeUtil.changeQualitySampleLib(3001L, 1));
        h.step("{\"sql\":\"delete from t_tk_task where FID = 4003\"}");
        // After 4003 is deleted, library 3003 holds only history task 4101; its total drops to 1,
        // state becomes 4 and expire state 1.
        assertTrue(QualityCheckSchemeUtil.changeQualitySampleLib(3003L, 1));
        assertEquals("[  [3001, 0, 2, 2],   [3002, null, 0, null],   [3003, 4, 1, 1]]", rows(h, LIB).toString());
        // Library id 0 with an empty map changes nothing and returns false.
        assertFalse(QualityCheckSchemeUtil.changeQualitySampleLib(0L, new HashMap<>()));
    }

    @Test
    public void qs26_overdueTaskMarksItsLibrary() {
        Host h = libs();
        RemainingTimeInfo late = new RemainingTimeInfo();
        late.setExpireState("2");
        RemainingTimeInfo fine = new RemainingTimeInfo();
        fine.setExpireState("1");
        // A normal state for task 4001 alone changes no library, so the call returns false.
        assertFalse(QualityCheckSchemeUtil.changeQualitySampleLib(Collections.singletonMap(4001L, fine)));
        Map<Long, RemainingTimeInfo> info = new HashMap<>();
        info.put(4003L, late);
        info.put(4001L, fine);
        assertTrue(QualityCheckSchemeUtil.changeQualitySampleLib(info));
        // Overdue task 4003 marks library 3003 with expire state 2, while 3001 keeps 1.
        assertEquals("[  [3001, 0, 3, 1],   [3002, null, 0, null],   [3003, 0, 2, 2]]", rows(h, LIB).toString());
    }

    @Test
    public void qs27_dispatcherResult() {
        Host h = libs().step("{\"call\":\"getDispatcherResult\",\"args\":[[4001,4002]]}")
                .step("{\"call\":\"getDispatcherResult\",\"args\":[[4002,4003]]}").step("{\"call\":\"getDispatcherResult\",\"args\":[[4001]]}");
        // Tasks 4001 and 4002 mix undistributed and assigned and give 1; assigned 4002 and 4003
        // give 2; undistributed 4001 alone gives 0.
        assertTrue(h.text().contains("result: 1\n> {\"call\":\"getDispatcherResult\",\"args\":[[4002,4003]]}\n  result: 2\n"));
        assertTrue(h.text().endsWith("result: 0"));
    }

    @Test
    public void qs28_schemeOfLibrary() {
        libs();
        assertEquals("S1", QualityCheckSchemeUtil.getQualityCheckScheme(3001L).getString("number"));
        // A smart library resolves to its smart scheme SM.
        assertEquals("SM", QualityCheckSchemeUtil.getQualityCheckScheme(3002L).getString("number"));
        Map<Long, DynamicObject> map = QualityCheckSchemeUtil.getLibMapSchemeObject(Arrays.asList(3001L, 3002L));
        assertEquals("SM", map.get(3002L).getString("number"));
        assertEquals("1", QualityCheckSchemeUtil.getQualityCheckSchemeByLibId(3003L).getString("isautoprocess"));
    }

    @Test
    public void qs28_librariesSharingSchemeAllMapped() {
        libs();
        Map<Long, DynamicObject> map = QualityCheckSchemeUtil.getLibMapSchemeObject(Arrays.asList(3001L, 3003L));
        // Two libraries on the same scheme 901 each get their own map entry.
        assertEquals("S1", map.get(3001L).getString("number"));
        assertEquals("S1", map.get(3003L).getString("number"));
    }

    @Test
    public void qs29_checkpointsOfTask() {
        libs();
        List<DynamicObject> failed = QualityCheckSchemeUtil.getUnqualifiedCheckPoint(4002L, 3001L);
        assertEquals(1, failed.size());
        // Scheme 901 lists CP1 and CP2; task 4002 has a passed record on CP1, so only CP2 is
        // unqualified.
        assertEquals("CP2", failed.get(0).getString("number"));
        // Task 4003 has no records, so both checkpoints count.
        assertEquals(2, QualityCheckSchemeUtil.getUnqualifiedCheckPoint(4003L, 3003L).size());
        assertTrue(QualityCheckSchemeUtil.hasRectifyCompleted(4101L, 1001L));
        assertEquals("CP1", QualityCheckSchemeUtil.getCheckPointMap(Collections.singleton(1001L)).get(1001L).getString("number"));
    }

    @Test
    public void qs30_rectifiedReviewPointsFailResult() {
        Host h = libs();
        // Library 3003 has record 5003 with a review method and ischeckok 1; the call returns 1
        // and sets both the history result and that record to 0.
        assertEquals(Integer.valueOf(1), QualityCheckSchemeUtil.qualityResultUpgrade(Collections.singletonList(3003L)));
        assertEquals("[  [0, 0]]", rows(h, "select h.FQUALITYRESULT, m.FISCHECKOK from t_tk_taskhistory h, t_tk_qualitymsgrecord m"
                + " where m.FID = 5003").toString());
        // An empty list updates nothing and returns 0.
        assertEquals(Integer.valueOf(0), QualityCheckSchemeUtil.qualityResultUpgrade(Collections.emptyList()));
    }

    @Test
    public void qs31_statesAndChecks() {
        libs();
        assertEquals(Arrays.asList("1", "2", "3", "4"), QualityCheckSchemeUtil.getQualityState(Arrays.asList("1", "4")));
        assertEquals("2", QualityCheckSchemeUtil.stateTransfer("5"));
        assertEquals("0", QualityCheckSchemeUtil.stateTransfer(""));
        // 3001 has pending task 4001 (pool 0); 3003 has 4003 in progress (pool 1).
        assertTrue(QualityCheckSchemeUtil.isExistToDoQualityCheckTask(3001L));
        assertTrue(QualityCheckSchemeUtil.isExistProcessQualityCheckTask(3003L));
        // The Object cast picks that overload; 3003 has no undistributed task.
        assertFalse(QualityCheckSchemeUtil.isExistUndispatcheredTask((Object) 3003L));
        assertTrue(QualityCheckSchemeUtil.isQualityCheckTask(new Object[] {4001L}, "task_task"));
        // 3001 has two incomplete tasks, 4001 and 4002.
        assertEquals(2, QualityCheckSchemeUtil.getUnCompleteQualityCheckTask(3001L));
        // Smart library 3002 has no tasks, so it counts as complete.
        assertTrue(QualityCheckSchemeUtil.isCompleteQualityCheckLibrary(3002L));
        // The set holds 2001 from task 4001, 2002 from history 4101, and 0 from tasks with no
        // source id.
        assertEquals(new HashSet<>(Arrays.asList(2001L, 2002L, 0L)), QualityCheckSchemeUtil.getExtractedTaskByOtherSchemes(901L));
        // The empty part between the commas is skipped.
        assertEquals(Arrays.asList("3", "4"), QualityCheckSchemeUtil.getQualityCheckStatus("3,,4"));
    }

    @Test
    public void qs32_libraryCleanUp() {
        Host h = libs();
        // Libraries 3001 and 3003 both use scheme 901.
        assertEquals(2, QualityCheckSchemeUtil.getSampleLibrarysBySchemeId(new Object[] {901L}).length);
        assertTrue(QualityCheckSchemeUtil.deleteUnassignedTask(new Object[] {3001L}));
        // The second call finds nothing left to delete after 4001 went, and returns false.
        assertFalse(QualityCheckSchemeUtil.deleteUnassignedTask(new Object[] {3001L}));
        Map<String, Object> change = new HashMap<>();
        change.put("state", "5");
        assertTrue(QualityCheckSchemeUtil.changeQualityCheckHistoryTaskState(3003L, change));
        // Two live tasks remain after 4001's deletion, and history task 4101 gets quality state 5.
        assertEquals("[  [2, 5]]", rows(h, "select (select count(*) from t_tk_task), FQUALITYSTATE from t_tk_taskhistory").toString());
    }

    @Test
    public void qs33_schemeCheckpointAndCenter() {
        libs();
        // CP2 belongs to scheme 901 of center 501; center 502 has no scheme using it.
        assertTrue(QualityCheckSchemeUtil.isUsedByCheckScheme(501L, "CP2"));
        assertFalse(QualityCheckSchemeUtil.isUsedByCheckScheme(502L, "CP2"));
        assertEquals(Long.valueOf(501L), QualityCheckSchemeUtil.getSSCIDByQualityScheme(901L));
        // An unknown scheme id gives 0 rather than null.
        assertEquals(Long.valueOf(0L), QualityCheckSchemeUtil.getSSCIDByQualityScheme(999L));
    }
}

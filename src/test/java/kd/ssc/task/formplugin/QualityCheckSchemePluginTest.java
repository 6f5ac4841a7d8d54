/*
 * Drives QualityCheckSchemePlugin on the task_qualitycheckscheme form, always on scheme 901 of
 * centre 501, built from local rows rather than the QC fixture. open splices extra scheme members
 * into that row and chooses the status, params and app. The SQL seeds form design F1, which bill
 * 801 binds. Tests fire events, set values, open pickers and close child forms. They then check
 * the transcript or read the model directly, while bills prints the scheme's task-status and
 * bill-entry columns.
 */
package kd.ssc.task.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

import stub.Host;

public class QualityCheckSchemePluginTest {

    /**
     * Centre 501 has business type 1 and centre 509 has type 3, and org 502 relates to centre 501.
     * Task types 701, 702 and 703 differ in qualityjudge and enable, and checkpoint 1002 is
     * disabled; the copy tests rely on these differences. The trailing comma lets the scheme rows
     * follow.
     */
    private static final String ROWS = "\"bos_org\":[{\"id\":501,\"name\":\"SSC\"},{\"id\":502,\"name\":\"O1\"},{\"id\":509,\"name\":\"HR\"}],"
            + "\"ssc_dutymanage\":[{\"id\":601,\"sscorg\":501,\"sscbusinesstype\":\"1\"},{\"id\":602,\"sscorg\":509,\"sscbusinesstype\":\"3\"}],"
            + "\"bos_org_orgrelation\":[{\"id\":1,\"fromorg\":502,\"toorg\":501,\"viewtype\":\"ssc\"}],"
            + "\"task_taskbill\":[{\"id\":801,\"name\":\"B1\",\"bindbill\":\"F1\"},{\"id\":802,\"name\":\"B2\"}],"
            + "\"task_tasktype\":[{\"id\":701,\"qualityjudge\":\"0\",\"enable\":\"1\",\"orgfield\":501},"
            + "{\"id\":702,\"qualityjudge\":\"1\",\"enable\":\"0\",\"orgfield\":501},{\"id\":703,\"qualityjudge\":\"2\",\"enable\":\"1\",\"orgfield\":501}],"
            + "\"task_checkingpoint\":[{\"id\":1001,\"number\":\"CP1\",\"enable\":\"1\"},{\"id\":1002,\"number\":\"CP2\",\"enable\":\"0\"}],";

    private static final String SQL = "\"sql\":[\"INSERT INTO T_META_FORMDESIGN (FID,FNUMBER,FNAME) VALUES ('F1','er_dailyreimbursebill','Daily')\"],";

    /** Opens scheme 901 (fields given as JSON members) with the given status, custom params and app. */
    private static Host open(String scheme, String status, String params, String app) {
        // scheme follows cpentry inside the same object, so it must be empty or begin with a
        // comma.
        return Host.start("{\"rows\":{" + ROWS + "\"task_qualitycheckscheme\":[{\"id\":901,\"number\":\"S1\",\"ssccenter\":501,"
                + "\"tasktype\":701,\"qualitychecktasktype\":702,\"taskbill\":801,\"percentage\":30,\"samplenum\":5,"
                + "\"cpentry\":[{\"cpname\":1001},{\"cpname\":1002}]" + scheme + "}]}," + SQL
                + "\"plugin\":\"kd.ssc.task.formplugin.QualityCheckSchemePlugin\",\"form\":\"task_qualitycheckscheme\","
                + "\"status\":\"" + status + "\",\"pk\":901,\"params\":" + params + ",\"app\":\"" + app + "\"}");
    }

    private static Host open(String scheme) {
        return open(scheme, "EDIT", "{}", "ssc");
    }

    private static String bills(Host h) {
        // get(1) is the printed line holding the single scheme row. Its columns follow the select
        // order: task status, task condition, bill, scale, sample size and row condition.
        return h.print(com.alibaba.fastjson.JSON.parseObject("{\"entity\":\"task_qualitycheckscheme\",\"select\":"
                + "\"taskstatus,taskbillcondiontion,taskbillentry.multaskbill,taskbillentry.scale,taskbillentry.samplesize,"
                + "taskbillentry.condition\"}")).get(1);
    }

    @Test
    public void qs01_newDataLocksAndHidesPerStatus() {
        // With isautoprocess 0 the distribution rule is set to 0 and locked. In EDIT status the
        // number and centre are locked and the save buttons hidden.
        String edit = open(",\"isautoprocess\":\"0\",\"enable\":\"0\"").step("{\"fire\":\"afterCreateNewData\"}").text();
        assertTrue(edit.contains("value disrule = 0\n  enable false [disrule]\n  enable false [number, ssccenter]"));
        assertTrue(edit.contains("visible false [bar_save, saveandnew]"));
        // A copy in ADDNEW status unlocks the number and leaves the save buttons untouched.
        String copy = open(",\"enable\":\"1\"", "ADDNEW", "{\"iscopy\":true}", "ssc").step("{\"fire\":\"afterCreateNewData\"}").text();
        assertTrue(copy.contains("enable true [number]"));
        assertFalse(copy.contains("bar_save"));
    }

    @Test
    public void qs02_legacyBillBecomesFirstRowAndIsSaved() {
        // A scheme without bill rows gets one built from its legacy fields: bill 801, percentage
        // 30 and sample size 5, with task status 3 filled in.
        Host h = open("").step("{\"fire\":\"afterCreateNewData\"}");
        assertEquals("  [3, , 801, 30, 5, null]", bills(h));
        // The stored condition is split at 并且. The first part, a=1, becomes the row condition, and
        // the second part, b=2, stays as the task condition.
        h = open(",\"taskbillcondiontion\":\"(a=1)并且(b=2)\","
                + "\"taskbillcondiontionjson\":\"{\\\"billparamfiler\\\":\\\"B\\\",\\\"taskparamfiler\\\":\\\"T\\\"}\"")
                .step("{\"fire\":\"afterCreateNewData\"}");
        assertEquals("  [3, b=2, 801, 30, 5, a=1]", bills(h));
        // An existing bill row stops the conversion, so nothing is written into row 0.
        h = open(",\"taskbillentry\":[{\"multaskbill\":802}]").step("{\"fire\":\"afterCreateNewData\"}");
        assertFalse(h.text().contains("multaskbill[0]"));
    }

    @Test
    public void qs03_copyKeepsOnlyEnabledNonQualityTaskType() {
        // Task type 701 is enabled with qualityjudge 0, so a copy keeps it. Task type 702 has
        // qualityjudge 1 and is disabled, so it is cleared.
        String kept = open("", "ADDNEW", "{\"iscopy\":true}", "ssc").step("{\"fire\":\"afterCopyData\"}").text();
        assertFalse(kept.contains("value tasktype = null"));
        String dropped = open(",\"tasktype\":702", "ADDNEW", "{\"iscopy\":true}", "ssc").step("{\"fire\":\"afterCopyData\"}").text();
        assertTrue(dropped.contains("value tasktype = null"));
    }

    @Test
    public void qs04_copyDropsDisabledCheckpointsAndQualityType() {
        Host h = open("", "ADDNEW", "{\"iscopy\":true}", "ssc");
        // Opening a copy clears the disabled quality-check type 702 and drops the disabled
        // checkpoint 1002, leaving one cpentry row. EDIT keeps both rows.
        assertTrue(h.text().contains("value qualitychecktasktype = null"));
        assertEquals(1, h.view.getModel().getEntryEntity("cpentry").size());
        assertEquals(2, open("").view.getModel().getEntryEntity("cpentry").size());
    }

    @Test
    public void qs05_taskStatusItemsFollowTaskProperty() {
        // Task type 701 offers items 3 and 4, and the stored 4 is not rewritten. Switching to 703,
        // with qualityjudge 2, swaps the items and sets 13.
        Host h = open(",\"taskstatus\":\"4\"");
        assertTrue(h.text().contains("combo taskstatus items [3=审核通过, 4=审核不通过]"));
        assertFalse(h.text().contains("value taskstatus"));
        h.step("{\"set\":\"tasktype\",\"value\":703}");
        assertTrue(h.text().endsWith("combo taskstatus items [13=已处理, 14=已终止]\n  value taskstatus = 13"));
        // Centre 509 adds item 14, and its converted row keeps status 3 but has no bill, scale or
        // sample size.
        Host hr = open(",\"ssccenter\":509");
        assertTrue(hr.text().contains("combo taskstatus items [3=审核通过, 4=审核不通过, 14=已终止]"));
        assertEquals("  [3, , null, null, null, null]", bills(hr));
    }

    @Test
    public void qs06_centerPickerSeparatesHrCenters() {
        // App hstc limits the centre picker to centre 509, which has business type 3; any other
        // app excludes it.
        assertTrue(open("", "EDIT", "{}", "hstc").step("{\"f7\":\"ssccenter\"}").text().contains("filter [id in [509]]"));
        assertTrue(open("").step("{\"f7\":\"ssccenter\"}").text().contains("filter [id not in [509]]"));
    }

    @Test
    public void qs07_pickersLimitedToCenter() {
        // Every picker is limited to centre 501, and the quality-check type picker also requires
        // qualityjudge 1.
        String t = open("").step("{\"f7\":\"tasktype\"}").step("{\"f7\":\"qualitychecktasktype\"}")
                .step("{\"f7\":\"multaskbill\"}").text();
        assertTrue(t.contains("f7 tasktype: ") && t.contains("filter [orgfield = 501]"));
        assertTrue(t.contains("filter [orgfield = 501 AND (qualityjudge = 1)]"));
        assertTrue(t.contains("filter [ssccenter = 501]"));
    }

    @Test
    public void qs08_orgPickerListsDelegatedOrgs() {
        // Org 502 is offered because its ssc relation points to centre 501.
        String t = open("").step("{\"f7\":\"selectedorg\"}").text();
        assertTrue(t.contains("f7 selectedorg: ssc_orgtreelistf7 {ServiceAppId=ssc, sscId=501}"));
        assertTrue(t.contains("filter [id in [502]]"));
    }

    @Test
    public void qs09_checkpointPickerQuickAddAndNumber() {
        // Checkpoints already in cpentry are excluded from the picker. Quick add opens a form with
        // no id, and setting row 0 to 1002 copies its number CP2.
        Host h = open("").step("{\"f7\":\"cpname\"}").step("{\"quickAdd\":\"cpname\"}")
                .step("{\"set\":\"cpname\",\"value\":1002,\"row\":0}");
        assertTrue(h.text().contains("filter [id not in [1001, 1002] AND (ssccenter = 501)]"));
        assertTrue(h.text().contains("show form null Modal"));
        assertTrue(h.text().contains("value cpnumber[0] = CP2"));
    }

    @Test
    public void qs10_taskConditionFormAndResult() {
        // The task filter form opens non-modally with isBill false. Its result fills the condition
        // and its JSON, and an empty result clears both.
        Host h = open("").step("{\"click\":\"btnselect\"}")
                .step("{\"closed\":\"taskSelect\",\"data\":{\"filter\":\"x=1\",\"filterCondition\":\"J\"}}");
        assertTrue(h.text().contains("show form task_qualitycheckscalef7 {isBill=false, ssc=501, json=} NonModal"));
        assertTrue(h.text().contains("value taskbillcondiontion = x=1\n  value taskbillcondiontionjson = J"));
        h.step("{\"closed\":\"taskSelect\",\"data\":{}}");
        assertTrue(h.text().endsWith("value taskbillcondiontion = \n  value taskbillcondiontionjson = "));
    }

    /**
     * Row 0 has bill 801, bound to F1, with a credit tag naming application object A1. Row 1 has
     * bill 802, which binds nothing.
     */
    private static final String ROW = ",\"taskbillentry\":[{\"multaskbill\":801,\"creditjson_tag\":\"{\\\"appObj\\\":\\\"A1\\\"}\"},{\"multaskbill\":802}]";

    @Test
    public void qs11_billConditionChecksCreditConfig() {
        // Row 1's bill binds no form, so the condition click tips. With no scripted credit reply,
        // row 0 asks for confirmation about missing credit parameters.
        Host h = open(ROW).step("{\"rowClick\":\"taskbillentry\",\"row\":1}").step("{\"click\":\"condition\"}");
        assertTrue(h.text().contains("tip: 未找到该业务单据绑定的单据"));
        h.step("{\"rowClick\":\"taskbillentry\",\"row\":0}").step("{\"click\":\"condition\"}");
        assertTrue(h.text().contains("confirm confirmCreditArgsChange: 检测到Daily未配置可用的信用参数"));
        // Restarting the same scenario with the credit service answering A1, which matches the
        // tag, opens the bill filter form directly with that tag.
        h = Host.start(h.scenario.fluentPut("replies", com.alibaba.fastjson.JSON.parseObject(
                "{\"CreditService.queryAppObjNum\":\"A1\"}")).toJSONString())
                .step("{\"rowClick\":\"taskbillentry\",\"row\":0}").step("{\"click\":\"condition\"}");
        assertTrue(h.text().contains("show form task_qualitycheckscalef7 {isBill=true, taskBill=er_dailyreimbursebill, ssc=501, "
                + "json=, appObj=A1, creditJson={\"appObj\":\"A1\"}} NonModal"));
        // An empty billSelect result clears row 0's tag first, so the form opens with appObj null.
        h = open(ROW).step("{\"rowClick\":\"taskbillentry\",\"row\":0}").step("{\"closed\":\"billSelect\",\"data\":{}}")
                .step("{\"click\":\"condition\"}"); // a cleared row has no credit config to miss
        assertTrue(h.text(), h.text().endsWith("show form task_qualitycheckscalef7 {isBill=true, taskBill=er_dailyreimbursebill, "
                + "ssc=501, json=, appObj=null, creditJson=} NonModal"));
    }

    @Test
    public void qs12_changedAppObjectConfirmedReopensWithoutCredit() {
        // The service answers A2 while the tag holds A1, so the change must be confirmed.
        // Answering Yes opens the form with A2 and an empty credit JSON.
        Host h = Host.start(open(ROW).scenario.fluentPut("replies", com.alibaba.fastjson.JSON.parseObject(
                "{\"CreditService.queryAppObjNum\":\"A2\",\"CreditService.queryAppObjName\":\"Obj2\"}")).toJSONString())
                .step("{\"rowClick\":\"taskbillentry\",\"row\":0}").step("{\"click\":\"condition\"}");
        assertTrue(h.text().contains("confirm confirmAppObjChange: 检测到Daily的信用参数的应用对象是Obj2"));
        h.step("{\"confirm\":\"confirmAppObjChange\",\"result\":\"Yes\"}");
        assertTrue(h.text().endsWith("json=, appObj=A2, creditJson=} NonModal"));
    }

    @Test
    public void qs13_billFilterResultWrittenToRow() {
        // The bill filter and credit filter are joined as (a=1)并且(c). Without a credit filter only
        // (a=1) remains, and an empty result clears the condition, the JSON and the tag.
        Host h = open(ROW).step("{\"rowClick\":\"taskbillentry\",\"row\":1}").step("{\"closed\":\"billSelect\",\"data\":"
                + "{\"filter\":\"a=1\",\"filterCondition\":\"F\",\"creditFilter\":\"c\",\"creditFilterCondition\":\"C\"}}");
        assertTrue(h.text().contains("value condition[1] = (a=1)并且(c)\n  value conditionjson[1] = F\n  value creditjson_tag[1] = C"));
        h.step("{\"closed\":\"billSelect\",\"data\":{\"filter\":\"a=1\",\"filterCondition\":\"F\"}}");
        assertTrue(h.text().contains("value condition[1] = (a=1)\n"));
        h.step("{\"closed\":\"billSelect\",\"data\":{}}");
        assertTrue(h.text().contains("value condition[1] = \n"));
        assertTrue(h.text().endsWith("value conditionjson[1] = \n  value creditjson_tag[1] = "));
    }

    @Test
    public void qs14_billOrEmptiedConditionClearsRow() {
        // Changing the bill in row 0 clears that row's condition, JSON and tag. Emptying a
        // condition by hand clears the other two.
        Host h = open(ROW).step("{\"set\":\"multaskbill\",\"value\":802,\"row\":0}");
        assertTrue(h.text(), h.text().contains("value condition[0] = \n  value conditionjson[0] = \n  value creditjson_tag[0] = "));
        h.step("{\"set\":\"condition\",\"value\":\"x\",\"row\":1}").step("{\"set\":\"condition\",\"value\":\"\",\"row\":1}");
        assertTrue(h.text().endsWith("value conditionjson[1] = \n  value creditjson_tag[1] = "));
    }

    @Test
    public void qs15_autoProcessDrivesDisRule() {
        // isautoprocess 1 sets rule 1 and unlocks it, 0 sets 0 and locks it, and 2 sets 0 and
        // unlocks it.
        Host h = open(",\"isautoprocess\":\"2\"").step("{\"set\":\"isautoprocess\",\"value\":\"1\"}");
        assertTrue(h.text().endsWith("value disrule = 1\n  enable true [disrule]"));
        h.step("{\"set\":\"isautoprocess\",\"value\":\"0\"}");
        assertTrue(h.text().endsWith("value disrule = 0\n  enable false [disrule]"));
        h.step("{\"set\":\"isautoprocess\",\"value\":\"2\"}");
        assertTrue(h.text().endsWith("value disrule = 0\n  enable true [disrule]"));
    }

    @Test
    public void qs16_durationAndWarningTimeChecked() {
        // Duration 3 is below warning time 5, so it reverts to 8 with a tip, and 0 is refused.
        // Warning time 10 exceeds duration 8 and reverts to 5, while 6 is kept.
        Host h = open(",\"taskduration\":8,\"warningtime\":5").step("{\"set\":\"taskduration\",\"value\":3}");
        assertTrue(h.text().endsWith("value taskduration = 8\n  tip: 任务期限（小时）应大于预警时间。"));
        h.step("{\"set\":\"taskduration\",\"value\":0}");
        assertTrue(h.text().endsWith("tip: 任务期限（小时）应大于0。"));
        h.step("{\"set\":\"warningtime\",\"value\":10}");
        assertTrue(h.text().endsWith("value warningtime = 5\n  tip: 预警时间（小时）不能大于任务期限时长。"));
        h.step("{\"set\":\"warningtime\",\"value\":6}");
        assertTrue(h.text().endsWith("value warningtime = 6"));
        // A warning time with no duration only tips to enter the duration first.
        h = open(",\"warningtime\":5").step("{\"set\":\"warningtime\",\"value\":2}");
        assertTrue(h.text().endsWith("tip: 请先录入任务期限（小时）。"));
        String t = open("").step("{\"set\":\"taskduration\",\"value\":8}").text(); // no warning time: taken
        assertTrue(t, t.endsWith("value taskduration = 8") && !t.contains("exception"));
    }

    @Test
    public void qs17_datesKeptWithinOneYear() {
        Host h = open("");
        // The end is set before the start, so changing the start drives the check. An end 14
        // months after the start is pulled back to one year after it, and the end's minimum
        // becomes the start. Moving the end earlier then sets the start's minimum to one year
        // before the end.
        Date start = new GregorianCalendar(2026, Calendar.JANUARY, 10).getTime();
        h.view.getModel().setValue("enddate", new GregorianCalendar(2027, Calendar.MARCH, 1).getTime());
        h.view.getModel().setValue("startdate", start);
        h.step("{\"sql\":\"select 1\"}");
        assertTrue(h.text().contains("min date enddate 2026-01-10"));
        assertEquals(new GregorianCalendar(2027, Calendar.JANUARY, 10).getTime(), h.view.getModel().getValue("enddate"));
        h.view.getModel().setValue("enddate", new GregorianCalendar(2026, Calendar.JUNE, 1).getTime());
        h.step("{\"sql\":\"select 1\"}");
        assertTrue(h.text().contains("min date startdate 2025-06-01"));
    }

    @Test
    public void qs18_atMostHundredBillRowsAndCloseTip() {
        // Below the limit the new-row click goes on. After 100 more rows it is cancelled with the
        // upper-limit tip, and closetip hides the tip panel.
        Host h = open("").step("{\"beforeItemClick\":\"newbillrow\",\"toolbar\":\"taskbilltoolbar\"}");
        assertTrue(h.text().endsWith("item newbillrow goes on"));
        h.view.getModel().batchCreateNewEntryRow("taskbillentry", 100);
        h.step("{\"beforeItemClick\":\"newbillrow\",\"toolbar\":\"taskbilltoolbar\"}").step("{\"click\":\"closetip\"}");
        assertTrue(h.text().contains("tip: 单个质检方案抽检业务单据数量上限为100。\n  item newbillrow cancelled"));
        assertTrue(h.text().endsWith("visible false [tipflex]"));
    }
}

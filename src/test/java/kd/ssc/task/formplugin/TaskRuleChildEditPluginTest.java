/*
 * Drives TaskRuleChildEditPlugin, the child-rule form opened from a parent task bill, through
 * binding, defaults, picker callbacks, value changes, toolbar actions and lookup filters. Every
 * test opens the form through open, which reuses one seed of centre, types, levels, subject,
 * operation and bill rows. Actions are sent as Host steps in the order a user would take them: a
 * click first, then the matching closed callback. Checks read the form's own log, the parent
 * view's log or the model.
 */
package kd.ssc.task.formplugin;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Host;

public class TaskRuleChildEditPluginTest {
    /** Task bill 40 (bound to form er_bill) of HR centre 10, opened as the parent; levels 紧急 (1) and 普通 (2). */
    static final String ROWS = "\"rows\":{\"bos_org\":[{\"id\":10,\"name\":\"S\"}],\"ssc_dutymanage\":[{\"id\":1,\"sscorg\":10,\"sscbusinesstype\":\"3\"}],"
            + "\"bos_formmeta\":[{\"id\":\"f1\",\"number\":\"er_bill\",\"name\":\"Er\"}],\"task_tasktype\":[{\"id\":30,\"number\":\"T\"},{\"id\":31,\"number\":\"T2\"}],"
            + "\"task_tasklevel\":[{\"id\":1,\"name\":\"紧急\",\"priority\":1},{\"id\":2,\"name\":\"普通\",\"priority\":2}],"
            + "\"task_tasksubject\":[{\"id\":70,\"number\":\"{billno}\",\"remark\":\"单据{billno}\",\"entitynumber\":\"er_bill\"}],"
            + "\"bos_entityoperate\":[{\"id\":1,\"entity\":\"er_bill\",\"key\":\"audit\",\"name\":\"审核\"}],"
            + "\"task_decisionitem\":[{\"id\":80,\"name\":\"退回\",\"decisionvalue\":\"back\"}],"
            + "\"task_taskbill\":[{\"id\":40,\"number\":\"TB\",\"name\":\"N\",\"bindbill\":\"f1\",\"ssccenter\":10,\"entryentity\":[{\"tasktype\":30}]}],"
            + "\"task_taskbill_child\":[{\"id\":90,\"childssc\":10,\"tasktype\":30,\"tasksubjectid\":70,\"taskoriginal\":\"0\",\"taskoprt\":\"审核\",\"taskoprtnumber\":\"audit\","
            + "\"entryentitylevel\":[{\"priority\":1,\"timeliness\":4,\"priorityrulejson\":\"{}\"},{\"priority\":2,\"timeliness\":48}]}]}";

    /**
     * The how text is spliced in just before the closing brace, so it must be empty or start with
     * a comma. Passing ",\"pk\":90" opens the stored child rule, and leaving it out opens a new
     * rule. parentEntryIndex 0 ties the form to the parent bill's first entry row.
     */
    static Host open(String how) {
        return Host.start("{" + ROWS + ",\"plugin\":\"kd.ssc.task.formplugin.TaskRuleChildEditPlugin\",\"form\":\"task_taskbill_child\","
                + "\"parent\":{\"form\":\"task_taskbill\",\"pk\":40,\"values\":{\"createtaskmodel\":\"0\"}},"
                + "\"params\":{\"itemControl\":true,\"parentEntryIndex\":0}" + how + "}");
    }

    /**
     * Messages and values that the plugin sends to the parent view land in that view's own log,
     * not in h.text.
     */
    static String parentLog(Host h) {
        return String.join("\n", h.view.getParentView().log);
    }

    @Test
    public void ds30_bindShowsSubjectAndLocks() {
        // Child 90 stores subject id 70, and the shown subject is that row's remark rather than
        // its number {billno}.
        String out = open(",\"pk\":90,\"status\":\"EDIT\"").text();
        assertTrue(out, out.contains("value tasksubject = 单据{billno}") && out.contains("enable false [tasktype]"));
        assertTrue(out, out.contains("enable false [fieldsetpanelap1]") && out.contains("visible false [flexpanelap8]"));
        assertTrue(out, out.contains("[0=人工创建, 1=单据操作, 2=工作流]"));
    }

    @Test
    public void ds31_newRuleDefaults() {
        // Opened without a pk, the rule gets centre 10 shown with its name S, and each of the two
        // level rows gets its own defaults.
        String out = open("").text();
        assertTrue(out, out.contains("value childssc = 10(S)") && out.contains("value timeliness[0] = 4") && out.contains("value timeliness[1] = 48"));
        assertTrue(out, out.contains("value isdefault[1] = true") && out.contains("value ssc_auditop[1] = 7") && out.contains("value srcoperation_key[0] = save"));
        // Reopening the stored rule locks isdefault on row 0 only.
        out = open(",\"pk\":90,\"status\":\"EDIT\"").text();
        assertTrue(out, out.contains("enable false row 0 [isdefault]"));
    }

    @Test
    public void ds32_operationPickerSetsNameAndNumber() {
        // The picker opens filtered to the bound form er_bill. The first element of the returned
        // list supplies both the shown name and the stored number.
        Host h = open(",\"pk\":90,\"status\":\"EDIT\"").step("{\"click\":\"executeoprt\"}")
                .step("{\"closed\":\"executeoprt\",\"data\":[{\"operationname\":\"提交\",\"operationnumber\":\"submit\"}]}");
        assertTrue(h.text(), h.text().contains("task_operationlist") && h.text().contains("entityKey=er_bill"));
        assertTrue(h.text(), h.text().contains("value executeoprt = 提交") && h.text().contains("value executeoprtnumber = submit"));
    }

    @Test
    public void ds33_subjectFormSetsSubject() {
        // The subject form answers with action id bar_save rather than tasksubject. The returned
        // number becomes the text and id 71 becomes tasksubjectid.
        Host h = open(",\"pk\":90,\"status\":\"EDIT\"").step("{\"click\":\"tasksubject\"}")
                .step("{\"closed\":\"bar_save\",\"data\":{\"number\":\"{billno}-2\",\"id\":71}}");
        assertTrue(h.text(), h.text().contains("task_tasksubject") && h.text().contains("entryNumber=er_bill"));
        assertTrue(h.text(), h.text().contains("value tasksubject = {billno}-2") && h.text().contains("value tasksubjectid = 71"));
    }

    @Test
    public void ds34_priorityRuleFromConditionForm() {
        // Here the returned data is a JSON string, not an object. Its exprTran text is written to
        // the priority rule of row 0.
        Host h = open(",\"pk\":90,\"status\":\"EDIT\"").step("{\"click\":\"priorityrule\"}")
                .step("{\"closed\":\"priorityrule\",\"data\":\"{\\\"exprTran\\\":\\\"金额 > 100\\\"}\"}");
        assertTrue(h.text(), h.text().contains("task_condition") && h.text().contains("entitynumber=er_bill"));
        assertTrue(h.text(), h.text().contains("value priorityrule[0] = 金额 > 100"));
    }

    @Test
    public void ds35_configFormsSetFields() {
        // The click on srcoperation_desc is answered by the billoperationconfig callback. The
        // shown value joins key and name with a dash, for example audit-审核.
        Host h = open(",\"pk\":90,\"status\":\"EDIT\"").step("{\"click\":\"billattriconfig\"}")
                .step("{\"closed\":\"billattriconfig\",\"data\":{\"showvalue\":\"s\",\"jsonvalue\":\"{}\"}}")
                .step("{\"click\":\"srcoperation_desc\"}")
                .step("{\"closed\":\"billoperationconfig\",\"data\":{\"opKey\":\"audit\",\"opName\":\"审核\"}}");
        String out = h.text();
        assertTrue(out, out.contains("task_billattributeconfig") && out.contains("value billattriconfigjson_tag = {}"));
        assertTrue(out, out.contains("task_billoperationconfig") && out.contains("value srcoperation_desc = audit-审核"));
    }

    @Test
    public void ds36_smartAuditSetting() {
        // itemId TB_T joins bill number TB with type number T.
        Host h = open(",\"pk\":90,\"status\":\"EDIT\"").step("{\"click\":\"smartauditsetting\"}")
                .step("{\"closed\":\"smartauditsetting\",\"data\":{\"saveValue\":\"55\",\"showValue\":\"智审\"}}");
        String out = h.text();
        assertTrue(out, out.contains("idi_autoapprove_setting") && out.contains("itemId=TB_T") && out.contains("驳回至已选节点"));
        assertTrue(out, out.contains("value smartauditsettingid = 55") && out.contains("value smartauditsetting = 智审"));
    }

    @Test
    public void ds37_taskTypeWrittenToParent() {
        // A smart-audit value is set first so that the later change of task type can be seen
        // clearing it. The new type 31 is written to the parent's row 0, as parentEntryIndex says.
        Host h = open(",\"pk\":90,\"status\":\"EDIT\"").step("{\"set\":\"smartauditsetting\",\"value\":\"x\"}").step("{\"set\":\"tasktype\",\"value\":31}");
        assertTrue(parentLog(h), parentLog(h).contains("value tasktype[0] = 31"));
        assertTrue(h.text(), h.text().contains("value smartauditsetting = \n"));
    }

    @Test
    public void ds38_badTimesReverted() {
        // Row 0 has priority 1, so a timeliness of 60 is refused and reverted to the stored 4. A
        // warning time of 10 then exceeds that 4 and raises the second message. Both messages go
        // to the parent log.
        Host h = open(",\"pk\":90,\"status\":\"EDIT\"").step("{\"set\":\"timeliness\",\"value\":60,\"row\":0}")
                .step("{\"set\":\"warningtime\",\"value\":10,\"row\":0}");
        assertTrue(parentLog(h), parentLog(h).contains("此优先级比较高，录入的时效太长不合理。"));
        assertTrue(h.text(), h.text().contains("value timeliness[0] = 4"));
        assertTrue(parentLog(h), parentLog(h).contains("预警时间（小时）不能大于时效（小时）。"));
    }

    @Test
    public void ds39_pairedFieldsClearedAndSaveClearsOps() {
        // Clearing reverseoprt also empties its number. Selecting row 1 and clicking the toolbar
        // item removes one of the two level rows, and the save step empties the taskoprt name and
        // number pair.
        Host h = open(",\"pk\":90,\"status\":\"EDIT\"").step("{\"set\":\"reverseoprt\",\"value\":\"\"}")
                .step("{\"rowClick\":\"entryentitylevel\",\"row\":1}").step("{\"itemClick\":\"advconbaritemap13\",\"toolbar\":\"advcontoolbarap\"}")
                .step("{\"operate\":\"save\",\"type\":\"Save\"}");
        String out = h.text();
        assertTrue(out, out.contains("value reverseoprtnumber = ") && out.contains("value taskoprt = \n") && out.contains("value taskoprtnumber = \n"));
        assertTrue(out, h.view.getModel().getEntryRowCount("entryentitylevel") == 1);
    }

    @Test
    public void ds40_lookupsScoped() {
        // The task type lookup is limited to centre 10 and excludes qualityjudge 1. The insight
        // schema lookup is limited to schemas whose source is er_bill.
        Host h = open(",\"pk\":90,\"status\":\"EDIT\"").step("{\"f7\":\"tasktype\"}").step("{\"f7\":\"datainsightschema\"}");
        assertTrue(h.text(), h.text().contains("orgfield = 10") && h.text().contains("qualityjudge != 1"));
        assertTrue(h.text(), h.text().contains("sourceentitynumber.number in [er_bill]"));
    }
}

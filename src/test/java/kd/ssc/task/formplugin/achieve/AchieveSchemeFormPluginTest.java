/*
 * Tests AchieveSchemeFormPlugin on a stored scheme 61 of centre 501. It covers how the form opens,
 * how changing an indicator or the object type rewrites rows, what save and submit require, and
 * how the toolbar reacts to unaudit. open builds the seed from shared rows plus per-test
 * overrides, and logs in as user 1, who has a role at 501, or as user 2, who has none.
 * AchieveTargetTreeListPluginTest and AchieveTrialFormPluginTest reuse ROWS.
 */
package kd.ssc.task.formplugin.achieve;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Host;

public class AchieveSchemeFormPluginTest {

    /**
     * Classify 72 is preset, target 81 (type 0) sits in K2 and target 82 (type 1) in K1, and
     * target 83 has enable 0. Group G1 holds users 11 and 12.
     */
    static final String ROWS = "\"bos_org\":[{\"id\":501,\"name\":\"C1\",\"isscc\":\"1\"}],"
            + "\"bos_user\":[{\"id\":11,\"name\":\"Ann\"},{\"id\":12,\"name\":\"Bob\"}],"
            + "\"perm_userrole\":[{\"user\":1,\"org\":501}],"
            + "\"task_usergroup\":[{\"id\":301,\"name\":\"G1\",\"createorg\":501,\"entryentity\":[{\"userfield\":11},{\"userfield\":12}]}],"
            + "\"task_workgroup\":[{\"id\":401,\"name\":\"W1\",\"createorg\":501}],"
            + "\"ssc_achieveclassify\":[{\"id\":71,\"name\":\"K1\",\"createorg\":501},{\"id\":72,\"name\":\"K2\",\"createorg\":501,\"ispreset\":true}],"
            + "\"ssc_achievetarget\":[{\"id\":81,\"name\":\"Volume\",\"group\":72,\"targettype\":\"0\",\"scoringmethod\":\"1\",\"createorg\":501,\"computeitem\":\"2\"},"
            + "{\"id\":82,\"name\":\"Count\",\"group\":71,\"targettype\":\"1\",\"scoringmethod\":\"2\",\"createorg\":501,\"computeitem\":\"1\"},"
            + "{\"id\":83,\"name\":\"Old\",\"group\":71,\"enable\":\"0\",\"createorg\":501}]";

    /**
     * The scheme text is appended inside row 61 after its default fields, so a key repeated there,
     * such as userids or entryentity_po, replaces the default. The extra text adds further tables
     * to the seed.
     */
    static Host open(int user, String scheme, String extra) {
        return Host.start("{\"user\":" + user + ",\"rows\":{" + ROWS + extra + ",\"ssc_achievescheme\":[{\"id\":61,\"sscid\":501,\"assessobject\":\"1\","
                + "\"userids\":[{\"fbasedataid\":11},{\"fbasedataid\":12}],\"entryentity_po\":[{\"poachieveid\":81,\"poweight\":60},"
                + "{\"poachieveid\":82,\"poweight\":40}]" + scheme + "}]},\"plugin\":\"kd.ssc.task.formplugin.achieve.AchieveSchemeFormPlugin\","
                + "\"form\":\"ssc_achievescheme\",\"status\":\"EDIT\",\"pk\":61}");
    }

    @Test
    public void mg13_editOpensWithRowRules() {
        String t = open(1, "", "").text();
        assertTrue(t, t.contains("combo assessobject items [1=员工, 3=用户组, 4=共享中心]"));
        // Row 0 uses target 81, and its preset classify K2 locks postandard.
        assertTrue(t, t.contains("value potargetclassify[0] = 72(K2)\n  enable false row 0 [postandard]"));
        // Row 1 uses target 82 of type 1, so its target is fixed at 100 and locked together with
        // postandard, and its unit is cleared.
        assertTrue(t, t.contains("value potarget[1] = 100\n  enable false row 1 [postandard, potarget]\n  value pounitid[1] = null"));
        assertFalse(t, t.contains("bar_save"));
        // submitted, reported, disabled or without the right: toolbar off
        t = open(1, ",\"status\":\"C\"", "").text();
        assertTrue(t, t.contains("visible false [advcontoolbarap]\n  visible false [bar_save]\n  enable false [bar_submit]"));
        t = open(1, "", ",\"ssc_achieveevalute\":[{\"assessplanid\":61}]").text();
        assertTrue(t, t.contains("visible false [bar_save]"));
        // User 2 holds no role at 501, so save and submit are hidden and the header fields are
        // locked.
        t = open(2, ",\"enable\":\"0\"", "").text();
        assertTrue(t, t.contains("visible false [bar_save, bar_submit]\n  visible false [bar_save, bar_submit]\n  enable false [name, number, sscid"));
    }

    @Test
    public void mg14_indicatorAndObjectTypeChanges() {
        // Switching row 0 to indicator 82 copies type 1, clears the unit, sets classify K1 and
        // unlocks the fields. The target passes through 0 before it settles at 100.
        Host h = open(1, "", "").step("{\"set\":\"poachieveid\",\"value\":82,\"row\":0}");
        assertTrue(h.text(), h.text().contains("value potargettype[0] = 1\n  value pounitid[0] = null\n  value potargetclassify[0] = 71(K1)\n"
                + "  enable true row 0 [pounitid, postandard, potarget]\n  value potarget[0] = 0\n  value potarget[0] = 100"));
        // Changing the object type to user group empties the indicator entries.
        h.step("{\"set\":\"assessobject\",\"value\":\"3\"}");
        assertTrue(h.view.getModel().getEntryEntity("entryentity_po").isEmpty());
    }

    @Test
    public void mg15_saveNeedsFullWeightAndObjects() {
        Host h = open(1, "", "").step("{\"operate\":\"save\",\"type\":\"Save\"}");
        // The names of users 11 and 12 are joined with a trailing semicolon after each one,
        // Ann;Bob;, and row 0 is moved down.
        assertTrue(h.text(), h.text().contains("value assessname = Ann;Bob;\n  move entryentity_po[0] down"));
        assertTrue(h.text(), h.text().contains("operation save success"));
        // The weights become 30 + 40 = 70, which is not 100, so the submit is cancelled.
        h.step("{\"set\":\"poweight\",\"value\":30,\"row\":0}").step("{\"operate\":\"submit\",\"type\":\"Submit\"}");
        assertTrue(h.text(), h.text().endsWith("error: 绩效参数中所有指标权重之和应为100%。\n  operation submit cancelled"));
        h = open(1, ",\"userids\":[]", "").step("{\"operate\":\"save\",\"type\":\"Save\"}");
        assertTrue(h.text(), h.text().endsWith("error: 员工不能为空。\n  operation save cancelled"));
        // With object type 4 no object list is needed, and the save succeeds even though the
        // operation type is Donothing.
        h = open(1, ",\"assessobject\":\"4\"", "").step("{\"operate\":\"save\",\"type\":\"Donothing\"}");
        assertTrue(h.text(), h.text().contains("operation save success [61]\n  visible true [bar_save]"));
    }

    @Test
    public void mg16_mg17_unauditAndToolbarAfterOperations() {
        // Scheme 61 already has an evaluation row, so unaudit is refused.
        Host h = open(1, "", ",\"ssc_achieveevalute\":[{\"assessplanid\":61}]").step("{\"operate\":\"unaudit\",\"type\":\"UnAudit\"}");
        assertTrue(h.text(), h.text().endsWith("error: 已生成绩效报告的方案不能撤销。\n  operation unaudit cancelled"));
        h = open(1, "", "").step("{\"operate\":\"submit\",\"type\":\"Submit\"}");
        assertTrue(h.text(), h.text().contains("operation submit success [61]\n  visible false [bar_save]\n  enable false [bar_submit]\n  visible false [advcontoolbarap]"));
        h.step("{\"operate\":\"unaudit\",\"type\":\"UnAudit\"}");
        assertTrue(h.text(), h.text().contains("operation unaudit success []\n  visible true [bar_save]\n  enable true [bar_submit]\n  visible true [advcontoolbarap]"));
    }

    @Test
    public void mg18_picksLimitedToCenter() {
        // The indicator lookup excludes the ids already used (81 and 82) and keeps types 0 and 1.
        // The user lookup is limited to the members of centre 501's groups.
        Host h = open(1, "", "").step("{\"f7\":\"poachieveid\"}").step("{\"f7\":\"userids\"}").step("{\"f7\":\"usergroup\"}");
        String t = h.text();
        assertTrue(t, t.contains("id not in [81, 82]") && t.contains("targettype in [0, 1]") && t.contains("assessobject ftlike 1"));
        assertTrue(t, t.contains("tree [createorg = 501 OR (id in [71, 72])]") && t.contains("id in [12, 11]] f7style 3"));
        assertTrue(t, t.contains("sscId=501") && t.contains("groupOwnCtl=false"));
    }

    @Test
    public void mg19_copiedRowsLoseGoneIndicators() {
        // Target 83 is disabled, so after a copy its row loses the indicator, type, unit and
        // classify.
        Host h = open(1, ",\"entryentity_po\":[{\"poachieveid\":83,\"poweight\":50},{\"poachieveid\":81,\"poweight\":50}]", "")
                .step("{\"fire\":\"afterCopyData\"}");
        assertTrue(h.text(), h.text().endsWith("value poachieveid[0] = null\n  value potargettype[0] = \n  value pounitid[0] = null\n"
                + "  value potargetclassify[0] = null"));
    }
}

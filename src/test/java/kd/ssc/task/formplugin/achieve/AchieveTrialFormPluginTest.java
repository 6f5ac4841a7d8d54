/*
 * Tests AchieveTrialFormPlugin, which lets a user pick an indicator and an assessed object and
 * computes a trial value from task history. open seeds three history rows and a trial row holding
 * the date range, and passes params such as the allowed object types, the main org and the
 * indicator. Tests set values, click btnok and check the computed actualvalue or the error.
 */
package kd.ssc.task.formplugin.achieve;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Host;

public class AchieveTrialFormPluginTest {

    private static Host open(String params) {
        return open(params, "");
    }

    /** With a trial row (id 1) holding the dates, opened on it. */
    private static Host open(String params, String pk) {
        // This prefix is shared by every history row: centre 501, person 11 and pool type 2. Only
        // the coefficient and the completion time differ.
        String t = "{\"sscid\":501,\"personid\":11,\"pooltype\":\"2\",";
        // The coefficients are 2, 0 and 5, and only the third row completes after the trial row's
        // end date.
        return Host.start("{\"rows\":{" + AchieveSchemeFormPluginTest.ROWS + ",\"task_taskhistory\":["
                + t + "\"coefficient\":2,\"completetime\":\"2026-03-02 10:00:00\"}," + t + "\"coefficient\":0,\"completetime\":\"2026-03-05 10:00:00\"},"
                + t + "\"coefficient\":5,\"completetime\":\"2026-04-01 10:00:00\"}],"
                + "\"ssc_achievetrial\":[{\"id\":1,\"startdate\":\"2026-03-01\",\"enddate\":\"2026-03-31\"}]}," + pk
                + "\"plugin\":\"kd.ssc.task.formplugin.achieve.AchieveTrialFormPlugin\",\"form\":\"ssc_achievetrial\",\"params\":" + params + "}");
    }

    @Test
    public void mg24_objectTypesLimitedAndDefaults() {
        // baseData_item limits the object-type combo to the listed forms and defaults it to
        // bos_user. mainOrg fills the org with 501(C1).
        String t = open("{\"baseData_item\":\"task_usergroup,bos_user\",\"mainOrg\":\"501\",\"indicator\":\"81\"}").text();
        assertTrue(t, t.contains("max date assessrange set\n  combo assessobjtype items [bos_user=员工, task_usergroup=用户组]\n"
                + "  value assessobjtype = bos_user\n  value orgfield = 501(C1)"));
        // With empty params nothing beyond the date limit is set.
        assertTrue(open("{}").text().endsWith("max date assessrange set"));
    }

    @Test
    public void mg25_picksLimitedAndOrgChangeClearsObject() {
        // The org lookup is limited to 501, and the user lookup to 11 and 12. Picking a user group
        // before an org is chosen is cancelled with a tip. Setting the org then clears the chosen
        // object.
        Host h = open("{\"baseData_item\":\"bos_user,task_usergroup\",\"indicator\":\"81\"}").step("{\"f7\":\"orgfield\"}")
                .step("{\"f7\":\"assessobj\"}").step("{\"set\":\"assessobjtype\",\"value\":\"task_usergroup\"}").step("{\"f7\":\"assessobj\"}")
                .step("{\"set\":\"assessobj\",\"value\":11}").step("{\"set\":\"orgfield\",\"value\":501}").step("{\"f7\":\"assessobj\"}");
        String t = h.text();
        assertTrue(t, t.contains("f7 orgfield: null null list null filter [id in [501]]") && t.contains("filter [id in [11, 12]] f7style 3"));
        assertTrue(t, t.contains("tip: 请选择共享中心。\n  f7 assessobj cancelled"));
        assertTrue(t, t.contains("value orgfield = 501(C1)\n  value assessobj = null\n") && t.endsWith("sscId=501, groupOwnCtl=false, includeClassify=true} null list null filter []"));
    }

    @Test
    public void mg26_trialComputesActualValue() {
        // The steps are split on the pipe character, which is escaped because split takes a regex.
        String steps = "{\"set\":\"assessobj\",\"value\":11}|{\"click\":\"btnok\"}";
        Host h = open("{\"baseData_item\":\"bos_user\",\"mainOrg\":\"501\",\"indicator\":\"81\"}", "\"pk\":1,");
        for (String s : steps.split("\\|")) {
            h.step(s);
        }
        assertTrue(h.text(), h.text().endsWith("value actualvalue = 3.0000000000\n  success: 指标试算成功。"));
        // Indicator 999 has no row, so the trial reports the missing-indicator error.
        h = open("{\"baseData_item\":\"bos_user\",\"indicator\":\"999\"}", "\"pk\":1,");
        for (String s : steps.split("\\|")) {
            h.step(s);
        }
        assertTrue(h.text(), h.text().contains("指标试算出错") && h.text().contains("绩效指标不存在。"));
        // a work group (without tasks) and the user group that did the tasks picked as the assessed object
        h = open("{\"baseData_item\":\"task_usergroup,task_workgroup\",\"mainOrg\":\"501\",\"indicator\":\"81\"}", "\"pk\":1,");
        // The SQL points every history row at user group 301 and work group 402. Work group 401
        // therefore matches no tasks and yields 0, while group 301 yields the same 3.0000000000 as
        // user 11.
        h.step("{\"sql\":\"UPDATE t_tk_taskhistory SET FUSERGROUP = 301, FWORKGROUP = 402\"}").step("{\"set\":\"assessobj\",\"value\":401}").step("{\"click\":\"btnok\"}").step("{\"set\":\"assessobjtype\",\"value\":\"task_usergroup\"}")
                .step("{\"set\":\"assessobj\",\"value\":301}").step("{\"click\":\"btnok\"}");
        assertTrue(h.text(), h.text().contains("value assessobj = 301(G1)\n> {\"click\":\"btnok\"}\n  value actualvalue = 3.0000000000\n  success: 指标试算成功。"));
        assertTrue(h.text(), h.text().contains("value assessobj = 401(W1)\n> {\"click\":\"btnok\"}\n  value actualvalue = 0\n  success"));
    }
}

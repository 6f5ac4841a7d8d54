/*
 * Drives the distribution-rule edit form on rule 60 through a scripted host. It inspects the rows
 * shown on the page and the JSON that the page caches. truthInfoCache holds every user group of
 * the rule with its orgs, currShowInfoCache holds what the search currently shows, and
 * entryentity2 lists the orgs of the clicked group row. The tests cover opening, searching, adding
 * and editing groups through the dialog, picking and deleting orgs, saving, the filter-rule
 * dialog, lookup filters and import checks.
 */
package kd.ssc.task.formplugin;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Host;

public class DisRuleFormPluginTest {
    /** Rule 60 of centre 10: bill type 40 (bound to form f1), group G (50) with orgs O1, O2 and group H (52) with O2. */
    static final String ROWS = "\"rows\":{\"bos_org\":[{\"id\":10,\"number\":\"S\"},{\"id\":20,\"number\":\"o1\",\"name\":\"O1\"},{\"id\":21,\"number\":\"o2\",\"name\":\"O2\"}],"
            + "\"bos_formmeta\":[{\"id\":\"f1\",\"number\":\"er_bill\"}],\"bos_org_orgrelation\":[{\"fromorg\":20,\"toorg\":10,\"viewtype\":\"ssc\"}],"
            + "\"task_tasktype\":[{\"id\":30,\"number\":\"T\",\"orgfield\":10}],\"task_taskbill\":[{\"id\":40,\"number\":\"B\",\"bindbill\":\"f1\",\"ssccenter\":10},"
            + "{\"id\":41,\"number\":\"B2\",\"ssccenter\":10,\"effective\":\"0\"}],"
            + "\"task_usergroup\":[{\"id\":50,\"number\":\"G\",\"name\":\"G\",\"createorg\":10},{\"id\":52,\"number\":\"H\",\"name\":\"H\",\"createorg\":10},"
            + "{\"id\":53,\"number\":\"X\",\"name\":\"X\",\"createorg\":10,\"enable\":\"0\"}],"
            + "\"task_disrule\":[{\"id\":60,\"number\":\"R\",\"ssccenter\":10,\"tasktype\":30,\"entryentity\":[{\"billtype\":40}],"
            + "\"entryentity1\":[{\"usergroup\":50,\"remark\":\"rg\",\"orgrange\":[{\"fbasedataid\":20},{\"fbasedataid\":21}]},"
            + "{\"usergroup\":52,\"orgrange\":[{\"fbasedataid\":21}]}]}]}";

    static Host open() {
        // The form opens in EDIT status on primary key 60, so the stored rule is loaded.
        return Host.start("{" + ROWS + ",\"plugin\":\"kd.ssc.task.formplugin.DisRuleFormPlugin\",\"form\":\"task_disrule\",\"pk\":60,\"status\":\"EDIT\",\"bill\":true}");
    }

    static String orgs(Host h) {
        return stub.Show.text(h.view.getModel().getEntryEntity("entryentity2"));
    }

    static String cache(Host h) {
        return h.view.getPageCache().get("truthInfoCache");
    }

    @Test
    public void ds17_openLocksAndCachesGroups() {
        Host h = open().step("{\"click\":\"closetip\"}");
        String out = h.text();
        // Editing locks the number and centre fields, and clicking closetip hides the tip panel.
        assertTrue(out, out.contains("enable false [number, ssccenter]") && out.contains("visible false [tipflex]"));
        // Opening already caches each group with its name and with each org's name.
        assertTrue(cache(h), cache(h).contains("\"userGroupName\":\"G\"") && cache(h).contains("\"orgName\":\"O2\""));
    }

    @Test
    public void ds18_rowClickShowsOrgsAndSearchFilters() {
        // Clicking group row 0, G, fills the org list with both of its orgs.
        Host h = open().step("{\"rowClick\":\"entryentity1\",\"row\":0}");
        assertTrue(orgs(h), orgs(h).contains("orgname=20(O1)") && orgs(h).contains("orgname=21(O2)"));
        // A search on group H narrows the group rows to one, and the shown cache then holds H.
        h.step("{\"searchEnter\":\"searchap\",\"fields\":[{\"fieldName\":[\"usergroup\"],\"value\":[\"H\"]}]}");
        assertTrue(h.text(), h.view.getModel().getEntryRowCount("entryentity1") == 1
                && h.view.getPageCache().get("currShowInfoCache").contains("\"userGroupName\":\"H\""));
        // A null field list clears the search and brings both group rows back from the cache.
        h.step("{\"searchEnter\":\"searchap\",\"fields\":null}");
        assertTrue(h.view.getModel().getEntryRowCount("entryentity1") == 2);
    }

    @Test
    public void ds19_addAndEditGroupThroughDialog() {
        // Adding sends the dialog the ids of groups already in the rule, and the returned group 53
        // becomes row 2.
        Host h = open().step("{\"operation\":\"dis_user_org_add\"}")
                .step("{\"closed\":\"dis_user_org_add\",\"data\":{\"usergroupid\":\"53\",\"userGroupName\":\"X\",\"remark\":\"new\",\"orglist\":[20]}}")
                .step("{\"click\":\"editusericon\"}")
                .step("{\"closed\":\"dis_user_org_add\",\"data\":{\"usergroupid\":\"52\",\"userGroupName\":\"H\",\"remark\":\"\",\"rowindex\":\"0\",\"orglist\":[20]}}");
        String out = h.text();
        assertTrue(out, out.contains("selectedUserGroupIdList=[50, 52]}") && out.contains("value usergroup[2] = 53(X)"));
        // The edit icon sends the dialog row 2's group 53 with org 20; returning group 52 changes
        // that row to H.
        assertTrue(out, out.contains("orgrang=[20], usergroup=53") && out.contains("value usergroup[2] = 52(H)"));
        // After the edit, group 53 is no longer in the cache.
        assertTrue(cache(h), !cache(h).contains("\"userGroupId\":53"));
    }

    @Test
    public void ds19_addAfterCancelledEditKeepsGroup() {
        // A dialog closed without data must leave the cached groups as they were, so the group
        // added later joins group 50 instead of replacing it.
        Host h = open().step("{\"click\":\"editusericon\"}").step("{\"closed\":\"dis_user_org_add\"}")
                .step("{\"operation\":\"dis_user_org_add\"}")
                .step("{\"closed\":\"dis_user_org_add\",\"data\":{\"usergroupid\":\"53\",\"userGroupName\":\"X\",\"remark\":\"\",\"orglist\":[20]}}");
        assertTrue(cache(h), cache(h).contains("\"userGroupId\":50") && cache(h).contains("\"userGroupId\":53"));
    }

    @Test
    public void ds20_orgPickerAddsOrgsToGroup() {
        // Row 1 is group H, and the org picker opens limited to the orgs related to the centre,
        // here only 20.
        Host h = open().step("{\"rowClick\":\"entryentity1\",\"row\":1}").step("{\"click\":\"usergroupaddicon\"}")
                .step("{\"closedRows\":\"orgrangeSelected\",\"rows\":[20]}");
        assertTrue(h.text(), h.text().contains("bos_listf7") && h.text().contains("id in [20]"));
        // Org 20 must now belong to group 52: an orgId 20 entry has to appear at or after 120
        // characters before group 52's id in the cache.
        assertTrue(cache(h), cache(h).matches(".*\"userGroupId\":52.*") && cache(h).indexOf("\"orgId\":20", cache(h).indexOf("\"userGroupId\":52") - 120) > 0);
    }

    @Test
    public void ds21_lastOrgRefusedAndCachesPruned() {
        // Group H has only org 21, so deleting it is refused; group G keeps org 21 after losing
        // org 20, and deleting group row 1 then removes H.
        Host h = open().step("{\"rowClick\":\"entryentity1\",\"row\":1}").step("{\"deleteRow\":\"entryentity2\",\"row\":0,\"op\":\"deleteentry2\"}")
                .step("{\"rowClick\":\"entryentity1\",\"row\":0}").step("{\"deleteRow\":\"entryentity2\",\"row\":0,\"op\":\"deleteentry2\"}")
                .step("{\"deleteRow\":\"entryentity1\",\"row\":1}");
        assertTrue(h.text(), h.text().contains("组织范围不允许为空。") && h.text().contains("operation deleteentry2 cancelled"));
        // Both deletions must be pruned from the truth cache, not only from the rows shown.
        assertTrue(cache(h), !cache(h).contains("\"orgId\":20") && !cache(h).contains("\"userGroupId\":52"));
    }

    @Test
    public void ds22_saveRebuildsRowsWithOrgRange() {
        // Saving while the search shows only H must still save every cached group, so the rows are
        // rebuilt from the cache.
        Host h = open().step("{\"searchEnter\":\"searchap\",\"fields\":[{\"fieldName\":[\"usergroup\"],\"value\":[\"H\"]}]}")
                .step("{\"operate\":\"save\",\"type\":\"Save\"}");
        String rows = String.join("", h.print(com.alibaba.fastjson.JSON.parseObject("{\"entity\":\"task_disrule\","
                + "\"select\":\"entryentity1.usergroup,entryentity1.orgrange.fbasedataid\",\"order\":\"entryentity1.seq\"}")));
        // Each group's org range is saved as multi-value rows, giving group 50 two rows and group
        // 52 one.
        assertTrue(rows, rows.contains("[50, 20]") && rows.contains("[50, 21]") && rows.contains("[52, 21]"));
        // Either a search reset on the page or a queue message naming task_disrule counts as
        // evidence that the save went through.
        assertTrue(h.text(), h.text().contains("setSearchCondition") || kd.bos.mq.MQFactory.PUBLISHED.toString().contains("task_disrule"));
    }

    @Test
    public void ds23_filterRuleDialogAndReset() {
        // The returned dialog data carries two filter strings with their condition JSON, and
        // afterwards row 0's filter is set to empty.
        Host h = open().step("{\"click\":\"filterrule\"}")
                .step("{\"closed\":\"filterrule\",\"data\":{\"filter\":\"a = 1\",\"filter1\":\"lvl = 2\",\"filterCondition\":\"{}\","
                        + "\"filterCondition1\":\"{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"lvl\\\"}]}\"}}")
                .step("{\"set\":\"filterrule\",\"value\":\"\",\"row\":0}");
        String out = h.text();
        // The filter dialog receives the bound form's number, er_bill, which it takes from bill
        // type 40's bound form f1.
        assertTrue(out, out.contains("task_disrulef7") && out.contains("taskBill=er_bill"));
        // The two filters are joined with AND; clearing the field resets the stored condition to
        // an empty filterRow list.
        assertTrue(out, out.contains("value filterrule[0] = a = 1 AND lvl = 2") && out.contains("value applycreditleveljoson_tag[0] = {\"filterRow\":[],\"forList\":false}"));
    }

    @Test
    public void ds24_lookupsLimitedToCentre() {
        Host h = open().step("{\"f7\":\"tasktype\"}").step("{\"f7\":\"billtype\"}");
        // The task-type lookup is limited to centre 10, and the bill-type lookup leaves out bill
        // 40, which the rule already uses.
        assertTrue(h.text(), h.text().contains("orgfield = 10") && h.text().contains("id not in [40]"));
    }

    @Test
    public void ds25_importRowsChecked() {
        // The template's three placeholders are the bill type, org range and group numbers that
        // each import row checks.
        String row = "{\"number\":\"N\",\"name\":{\"zh_CN\":\"n\"},\"tasktype\":{\"number\":\"T\"},\"entryentity\":[{\"billtype\":{\"number\":\"%s\"}}],"
                + "\"entryentity1\":[{\"orgrange\":{\"number\":\"%s\"},\"usergroup\":{\"number\":\"%s\"}}]}";
        // the page that starts an import caches the centre's number
        Host h = Host.start("{" + ROWS + ",\"distCache\":{\"ssc\":{\"sscNumber\":\"S\"}},\"plugin\":\"kd.ssc.task.formplugin.DisRuleFormPlugin\","
                + "\"form\":\"task_disrule\",\"bill\":true}").step("{\"import\":[" + String.format(row, "B", "o1", "G") + "," + String.format(row.replace("\"N\"", "\"N2\""), "B2", "o2", "X")
                + "," + String.format(row.replace("\"N\"", "\"N3\"").replace("\\\"n\\\"", "\\\"n3\\\""), "B", "o1", "Q") + "]}");
        String out = h.text();
        // The first row is valid and resolves bill number B to id 40.
        assertTrue(out, out.contains("import row 0: ") && out.contains("\"id\":40"));
        // All three faults of the second row are reported together: org o2 is not delegated to the
        // centre, group X is disabled, and bill B2 is expired.
        assertTrue(out, out.contains("编码为o2的组织未委托该共享中心") && out.contains("编码为X的用户组已禁用。") && out.contains("业务单据（B2）已失效；"));
        // The third row names group Q, which does not exist.
        assertTrue(out, out.contains("编码为Q的用户组不存在。"));
    }
}

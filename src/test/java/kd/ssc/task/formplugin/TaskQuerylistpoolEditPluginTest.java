/*
 * Tests TaskQuerylistpoolEditPlugin. It defaults the business domain, locks key fields when
 * editing, and resolves a query list to its main entity and domain. The seeded designs form a
 * chain and a dead end. List L1 names query hr_appquery, and its design Q1 has main entity
 * hr_appbill. L2 has no list data.
 */
package kd.ssc.task.formplugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Host;

public class TaskQuerylistpoolEditPluginTest {

    // list hr_applist lists query hr_appquery, whose main entity is hr_appbill; fi_list has no list design
    private static Host open(String status, String values) {
        // Pool row 7 has a domain of one space, standing in as blank. values is spliced in as a
        // raw JSON fragment, either a values map or a pk.
        return Host.start("{\"rows\":{\"task_querylistpool\":[{\"id\":7,\"querylist\":\"L1\",\"domain\":\" \"}]},\"sql\":[\"INSERT INTO T_META_FORMDESIGN (FID,FNUMBER,FLISTDATA) VALUES ('L1','hr_applist',"
                + "'{\\\"BillList\\\":{\\\"_Type_\\\":\\\"BillList\\\",\\\"EntityId\\\":\\\"hr_appquery\\\"}}')\","
                + "\"INSERT INTO T_META_FORMDESIGN (FID,FNUMBER,FDATA) VALUES ('Q1','hr_appquery',"
                + "'{\\\"QueryEntity\\\":{\\\"EntityName\\\":\\\"hr_appbill\\\"}}')\","
                + "\"INSERT INTO T_META_FORMDESIGN (FID,FNUMBER) VALUES ('L2','fi_list')\"],"
                + "\"plugin\":\"kd.ssc.task.formplugin.TaskQuerylistpoolEditPlugin\",\"form\":\"task_querylistpool\","
                + "\"status\":\"" + status + "\"," + values + "}");
    }

    @Test
    public void mg57_newDefaultsDomainFiAndEditLocksKeys() {
        String add = open("ADDNEW", "\"values\":{}").text();
        assertTrue(add.contains("value domain = fi"));
        // A new record gets domain fi and no field is disabled.
        assertFalse(add.contains("enable false"));
        String edit = open("EDIT", "\"values\":{\"domain\":\"hr\"}").text();
        // Editing keeps the stored domain and disables number and querylisth.
        assertFalse(edit.contains("value domain"));
        assertTrue(edit.contains("enable false [number]") && edit.contains("enable false [querylisth]"));
    }

    @Test
    public void mg58_queryListSetsMainQueryAndDomain() {
        // The plugin resolves each list through its query to hr_appbill. Only querylist also sets
        // the domain, to hr.
        Host h = open("ADDNEW", "\"values\":{}").step("{\"set\":\"querylist\",\"value\":\"L1\"}")
                .step("{\"set\":\"querylisth\",\"value\":\"L1\"}");
        assertTrue(h.text().contains("value mainquery = hr_appbill\n  value domain = hr"));
        assertTrue(h.text().contains("value mainqueryh = hr_appbill"));
        // L2 has no list design, so mainquery is cleared and the domain falls back to fi.
        h.step("{\"set\":\"querylist\",\"value\":\"L2\"}");
        assertTrue(h.text(), h.text().endsWith("value mainquery = \n  value domain = fi"));
    }

    @Test
    public void mg59_saveFillsEmptyDomainFromQueryList() {
        // Saving row 7 with a blank domain fills in hr from its query list.
        Host h = open("EDIT", "\"pk\":7").step("{\"operation\":\"save\"}");
        assertTrue(h.text().contains("value domain = hr\n  operation save success"));
        // This reads the row back from storage, proving the domain was persisted and not only
        // shown.
        h.print(com.alibaba.fastjson.JSON.parseObject("{\"entity\":\"task_querylistpool\",\"select\":\"domain,querylist.number\",\"filter\":[[\"id\",\"=\",7]]}"));
        assertTrue(h.text().endsWith("[hr, hr_applist]"));
    }
}

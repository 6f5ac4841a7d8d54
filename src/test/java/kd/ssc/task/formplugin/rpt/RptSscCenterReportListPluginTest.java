/*
 * Tests how the center report list plugin fills its filters. open starts with current org 501 and
 * at once runs a filter init for the center and org fields, so every test begins after that first
 * init. The center items are the isscc orgs without the HR-type center 503. The org items come
 * from ssc-view org relations pointing at the chosen center, which is taken from the cached sscid
 * or from a custom filter value in a search.
 */
package kd.ssc.task.formplugin.rpt;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Host;

public class RptSscCenterReportListPluginTest {

    // centers 501, 502 and HR center 503; orgs 601, 602 hand their work to 501
    private static Host open() {
        return Host.start("{\"org\":501,\"rows\":{\"bos_org\":[{\"id\":501,\"number\":\"1\",\"name\":\"C1\",\"isscc\":\"1\"},"
                + "{\"id\":502,\"number\":\"2\",\"name\":\"C2\",\"isscc\":\"1\"},{\"id\":503,\"number\":\"3\",\"name\":\"C3\",\"isscc\":\"1\"},"
                + "{\"id\":601,\"number\":\"61\",\"name\":\"O1\"},{\"id\":602,\"number\":\"62\",\"name\":\"O2\"}],"
                + "\"ssc_dutymanage\":[{\"id\":3,\"sscorg\":503,\"sscbusinesstype\":\"3\"}],"
                + "\"bos_org_orgrelation\":[{\"id\":1,\"fromorg\":601,\"toorg\":501,\"viewtype\":\"ssc\"},"
                + "{\"id\":2,\"fromorg\":602,\"toorg\":501,\"viewtype\":\"ssc\"}]},"
                + "\"plugin\":\"kd.ssc.task.formplugin.rpt.RptSscCenterReportListPlugin\",\"form\":\"task_sscrpt\",\"app\":\"task\"}")
                .step("{\"filterInit\":[\"sharecenter.name\",\"org\"]}");
    }

    @Test
    public void mg29_centersByAppTypeDefaultAndOrgItems() {
        Host h = open();
        // On the first init the center defaults to the current org 501, and the org list holds the
        // two orgs related to it.
        assertTrue(h.text(), h.text().contains("filter sharecenter.name=501 [501=C1, 502=C2]"));
        assertTrue(h.text(), h.text().contains("filter org [601=O1, 602=O2]"));
        h.step("{\"filterInit\":[\"sharecenter.name\",\"org\"]}");
        // A second init sets no default center and leaves the org list empty.
        assertTrue(h.text(), h.text().endsWith("filter sharecenter.name [501=C1, 502=C2]\n  filter org []"));
    }

    @Test
    public void mg30_searchRebuildsOrgItemsForCenter() {
        Host h = open().step("{\"cache\":\"sscid\",\"value\":\"502\"}").step("{\"search\":{\"customfilter\":[]}}");
        // Center 502 has no related orgs, and the expected org list then holds every org, centers
        // included, instead of being empty.
        assertTrue(h.text(), h.text().endsWith("filter org= [501=C1, 502=C2, 503=C3, 601=O1, 602=O2]"));
        h.step("{\"cache\":\"sscid\",\"value\":\"501\"}").step("{\"search\":{\"customfilter\":[]}}");
        // For 501 the list narrows back to its related orgs 601 and 602.
        assertTrue(h.text(), h.text().endsWith("filter org= [601=O1, 602=O2]"));
    }

    @Test
    public void mg30_searchUsesTheSelectedCenter() {
        // 501 is the default on first load; 502 has no related orgs
        Host h = open().step("{\"search\":{\"customfilter\":[{\"FieldName\":[\"sharecenter.name\"],\"Value\":[\"502\"]}]}}");
        // The center picked in the search filter, 502, takes precedence over the default 501.
        assertTrue(h.text(), h.text().endsWith("filter org= [501=C1, 502=C2, 503=C3, 601=O1, 602=O2]"));
    }

    @Test
    public void mg31_f7LimitedToAllowedCentersAndRelatedOrgs() {
        Host h = open().step("{\"filterF7\":\"sharecenter.name\"}").step("{\"filterF7\":\"org.name\"}");
        // The center F7 is limited to the two allowed centers, and the org F7 to orgs related to
        // 501, opened under service app task.
        assertTrue(h.text(), h.text().contains("custom [id in [501, 502]]"));
        assertTrue(h.text(), h.text().contains("id in [601, 602]") && h.text().contains("ServiceAppId=task"));
    }
}

/*
 * Checks how a list plugin limits the shared-service-centre filter. The opening application
 * decides which centres are offered, based on the duty-type rows. The current organisation is the
 * default when it is among them. The filter's F7 is narrowed to centres cached under schemeFilter.
 * A searched centre is passed on when a bill is opened from the list.
 */
package kd.ssc.task.formplugin;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Host;

public class SscCenterListPluginTest {

    // centers 501 (FI), 502 (no duty row = GM), 503 (HR); the current org is 502
    private static Host open(String app) {
        // User 1 is a super user, so the centre lists come only from the organisation and duty
        // rows. The filterInit step hands the plugin the two filter fields to fill.
        return Host.start("{\"user\":1,\"org\":502,\"rows\":{\"bos_user\":[{\"id\":1,\"issuperuser\":\"1\"}],"
                + "\"bos_org\":[{\"id\":501,\"number\":\"1\",\"name\":\"C1\"},{\"id\":502,\"number\":\"2\",\"name\":\"C2\"},"
                + "{\"id\":503,\"number\":\"3\",\"name\":\"C3\"}],\"ssc_dutymanage\":[{\"id\":1,\"sscorg\":501,\"sscbusinesstype\":\"1\"},"
                + "{\"id\":3,\"sscorg\":503,\"sscbusinesstype\":\"3\"}]},\"plugin\":\"kd.ssc.task.formplugin.SscCenterListPlugin\","
                + "\"form\":\"task_qualitycheckscheme\",\"app\":\"" + app + "\"}")
                .step("{\"filterInit\":[\"ssccenter.id\",\"number\"]}");
    }

    @Test
    public void mg45_centerFilterLimitedByAppTypeWithDefault() {
        String out = open("task").text();
        // Under "task", centres 501 and 502 are offered and 502 is the default. The number filter
        // gets no items.
        assertTrue(out, out.contains("filter ssccenter.id=502 [501=C1, 502=C2]\n  filter number []"));
        String hr = open("hstc").text();
        // Under "hstc", only 503 is offered, so the default falls to 503 because the current
        // organisation 502 is not in the list.
        assertTrue(hr, hr.contains("filter ssccenter.id=503 [503=C3]"));
    }

    @Test
    public void mg46_centerF7LimitedToCachedSchemeCenters() {
        Host h = open("task").step("{\"filterF7\":\"ssccenter.id\"}");
        // With nothing cached under schemeFilter, the F7 gets no extra filter.
        assertTrue(h.text(), h.text().endsWith("filter f7 ssccenter.id filters []"));
        h.step("{\"cache\":\"schemeFilter\",\"value\":\"[\\\"501\\\",\\\"503\\\"]\"}").step("{\"filterF7\":\"ssccenter.id\"}");
        // The cached list ["501","503"] is narrowed to the centres this application allows, so
        // only 501 remains.
        assertTrue(h.text(), h.text().contains("id in [501]"));
    }

    @Test
    public void mg47_searchedCenterPassedToBill() {
        // The search's current value for ssccenter.id, here "501", is passed as sscid to the bill
        // form opened by showBill.
        Host h = open("task").step("{\"search\":{\"customfilter\":[]},\"current\":{\"FieldName\":[\"ssccenter.id\"],\"Value\":[\"501\"]}}")
                .step("{\"showBill\":9}");
        assertTrue(h.text(), h.text().contains("show form task_qualitycheckscheme {sscid=501}"));
    }
}

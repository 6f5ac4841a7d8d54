/*
 * Tests that TaskQuerylistpoolList hides pools of one HR domain depending on the current domain.
 * The service reply is scripted through replies, and setting the number filter makes the list
 * query. The three seeded pools belong to domains hr, hrpro and fi.
 */
package kd.ssc.task.formplugin;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Host;

public class TaskQuerylistpoolListTest {

    private static String list(String replies) {
        return Host.start("{\"rows\":{\"task_querylistpool\":[{\"id\":1,\"number\":\"p_hr\",\"domain\":\"hr\"},"
                + "{\"id\":2,\"number\":\"p_hrpro\",\"domain\":\"hrpro\"},{\"id\":3,\"number\":\"p_fi\",\"domain\":\"fi\"}]},"
                + "\"replies\":" + replies + ",\"plugin\":\"kd.ssc.task.formplugin.TaskQuerylistpoolList\","
                + "\"form\":\"task_querylistpool\"}").step("{\"setFilter\":\"number\"}").text();
    }

    @Test
    public void mg60_hrproDomainHidesHrPools() {
        // When the service reports hrpro, pools in domain hr are excluded and fi pools remain.
        String out = list("{\"ITaskService.queryCurrentDomain\":{\"data\":{\"domain\":\"hrpro\"}}}");
        assertTrue(out.contains("filter domain != hr"));
        assertTrue(out.contains("[p_hrpro]") && out.contains("[p_fi]") && !out.contains("[p_hr]"));
    }

    @Test
    public void mg60_noDomainServiceFallsBackToHr() {
        // With no scripted reply the plugin assumes hr and excludes hrpro pools instead.
        String out = list("{}");
        assertTrue(out.contains("filter domain != hrpro"));
        assertTrue(out.contains("[p_hr]") && !out.contains("[p_hrpro]"));
    }
}

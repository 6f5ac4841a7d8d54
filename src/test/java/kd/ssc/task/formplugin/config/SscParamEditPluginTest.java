/*
 * Checks the center parameter edit plugin opened for org 501, whose single duty row supplies the
 * business type, with optional preset field values. Opening copies the type into
 * sscbusinesstypenew, and type "3" locks the panels. Saving checks the star settings only when the
 * paramvalid variable names the save item.
 */
package kd.ssc.task.formplugin.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Host;

public class SscParamEditPluginTest {

    /**
     * paramvalid is itself a JSON string inside the operation JSON, so its quotes are escaped
     * twice.
     */
    private static final String SAVE = "{\"operation\":\"save\",\"variables\":{\"paramvalid\":\"{\\\"itemKey\\\":\\\"save\\\"}\"}}";

    private static Host open(String type, String values) {
        return Host.start("{\"rows\":{\"bos_org\":[{\"id\":501,\"name\":\"C\"}],"
                + "\"ssc_dutymanage\":[{\"id\":601,\"sscorg\":501,\"sscbusinesstype\":\"" + type + "\"}]},"
                + "\"plugin\":\"kd.ssc.task.formplugin.config.SscParamEditPlugin\",\"form\":\"task_sscparam\","
                + "\"params\":{\"orgid\":501},\"values\":" + values + "}");
    }

    @Test
    public void mg48_hrCenterLocksPanelsAndShowsError() {
        String hr = open("3", "{}").text();
        assertTrue(hr.contains("value sscbusinesstypenew = 3"));
        // Type 3 disables four panels and logs an error, while type 1 disables only the type
        // field.
        assertTrue(hr.contains("enable false [flexpanelap1, flexpanelap4, flexpanelap, flexpanelap2]"));
        assertTrue(hr.contains("error: "));
        String fi = open("1", "{}").text();
        assertTrue(fi.contains("value sscbusinesstypenew = 1"));
        assertFalse(fi.contains("flexpanelap1"));
        assertTrue(fi.contains("enable false [sscbusinesstypenew]"));
    }

    @Test
    public void mg49_saveNeedsAutoStarAboveReasonStar() {
        // Equal stars of 3 and 3 cancel the save, and raising autostar to 4 lets it succeed, so
        // autostar must be strictly greater than reasonstar.
        Host h = open("1", "{\"autostar\":3,\"reasonstar\":3}").step(SAVE);
        assertTrue(h.text().contains("operation save cancelled: {\"messageType\":\"Error\""));
        h.step("{\"set\":\"autostar\",\"value\":4}").step(SAVE);
        assertTrue(h.text().endsWith("operation save success []"));
    }

    @Test
    public void mg49_otherParamItemsAreNotChecked() {
        // With itemKey "other", autostar 1 below reasonstar 3 still saves, because the check is
        // skipped.
        Host h = open("1", "{\"autostar\":1,\"reasonstar\":3}")
                .step("{\"operation\":\"save\",\"variables\":{\"paramvalid\":\"{\\\"itemKey\\\":\\\"other\\\"}\"}}");
        assertTrue(h.text().endsWith("operation save success []"));
    }
}

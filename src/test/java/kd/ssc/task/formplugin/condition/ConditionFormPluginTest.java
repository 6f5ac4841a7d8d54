/*
 * Exercises the apply-condition edit plugin, list plugin and reference report plugin against the
 * shared two-row scenario in ROWS. Row 5 keeps its filter only in conditionjson_tag as a filterRow
 * list, and row 6 keeps only a plain conditionjson string. The tests check how each is turned into
 * the conditionshow text and how an edit flows back into the stored fields.
 */
package kd.ssc.task.formplugin.condition;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Host;

public class ConditionFormPluginTest {
    /**
     * The tag JSON is escaped twice, once for the Java literal and once because it is a string
     * value inside the scenario JSON. It holds one filter row, billnumber = B1.
     */
    static final String ROWS = "\"rows\":{\"ssc_apply_condition\":[{\"id\":5,\"number\":\"C1\",\"enable\":\"0\","
            + "\"conditionjson_tag\":\"{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"billnumber\\\",\\\"compareType\\\":\\\"=\\\",\\\"value\\\":\\\"B1\\\"}]}\"},"
            + "{\"id\":6,\"number\":\"C2\",\"conditionjson\":\"plain\"}]}";

    @Test
    public void ds42_conditionTextShownAndEdited() {
        Host h = Host.start("{" + ROWS + ",\"plugin\":\"kd.ssc.task.formplugin.condition.ConditionFormPlugin\","
                + "\"form\":\"ssc_apply_condition\",\"pk\":5,\"status\":\"EDIT\"}");
        // Order matters here: the click opens the editor, its close hands back a description and
        // JSON, and clearing the text field afterwards must empty both stored fields.
        h.step("{\"click\":\"conditionshow\"}")
                .step("{\"closed\":\"condition_edit\",\"data\":{\"desc\":\"amount > 1\",\"conditionJson\":\"{}\"}}")
                .step("{\"set\":\"conditionshow\",\"value\":\"\"}");
        String out = h.text();
        assertTrue(out, out.contains("value conditionshow = billnumber = B1"));
        assertTrue(out, out.contains("ssc_condition_edit") && out.contains("conditionId=5"));
        // The editor's desc, not its conditionJson, is what lands in conditionjson. Clearing the
        // shown text ends the log with conditionjson and conditionjson_tag both set to empty.
        assertTrue(out, out.contains("value conditionjson = amount > 1") && out.endsWith("value conditionjson = \n  value conditionjson_tag = "));
    }

    @Test
    public void ds43_listAndExportShowConditionText() {
        Host h = Host.start("{" + ROWS + ",\"plugin\":\"kd.ssc.task.formplugin.condition.ConditionListPlugin\","
                + "\"form\":\"ssc_apply_condition\"}");
        h.step("{\"listData\":\"id,number\"}");
        // Row 6 has no tag, so its list cell is expected to be empty even though its conditionjson
        // holds "plain".
        assertTrue(h.text(), h.text().contains("conditionshow=billnumber = B1") && h.text().contains("number=C2, conditionshow=}"));
        // A bare DynamicObject gets a conditionshow property so the export handler has a field to
        // write into.
        kd.bos.dataentity.entity.DynamicObject row = new kd.bos.dataentity.entity.DynamicObject();
        row.getDataEntityType().addProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty("conditionshow", String.class, null));
        row.set("conditionjson", "plain");
        ((ConditionListPlugin) h.target).afterQueryOfExport(new kd.bos.form.events.AfterQueryOfExportEvent(h.view,
                new kd.bos.dataentity.entity.DynamicObject[] {row}));
        // Unlike the list cell, an exported row that has only conditionjson gets that raw text
        // copied into conditionshow.
        assertTrue("plain".equals(row.getString("conditionshow")));
    }

    @Test
    public void ds44_refQueryOpensReport() {
        Host h = Host.start("{" + ROWS + ",\"plugin\":\"kd.ssc.task.formplugin.condition.ConditionListPlugin\","
                + "\"form\":\"ssc_apply_condition\"}");
        h.step("{\"operation\":\"refquery\"}");
        assertTrue(h.text(), h.text().contains("ssc_cond_refquery"));
    }

    @Test
    public void ds45_reportRowsGetConditionText() {
        Host h = Host.start("{" + ROWS + ",\"plugin\":\"kd.ssc.task.formplugin.condition.ConditionRefQueryRptFormPlugin\","
                + "\"form\":\"ssc_cond_refquery\"}");
        h.step("{\"rowData\":[{\"number\":\"C1\"},{\"number\":\"C9\"}]}");
        // Report rows are matched by number. C9 has no condition row, so its text stays empty.
        assertTrue(h.text(), h.text().contains("{number=C1, conditionshow=billnumber = B1}") && h.text().contains("{number=C9, conditionshow=}"));
    }
}

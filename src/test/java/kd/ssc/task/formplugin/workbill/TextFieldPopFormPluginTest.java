/*
 * Opens the text-field popup with a JSON fieldValue parameter and checks that it seeds maxLength,
 * mustInput and defValue. OK is refused while the length is 0, and after the length is set to 200
 * the popup returns the fields as a map with the incoming key and closes.
 */
package kd.ssc.task.formplugin.workbill;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Host;

public class TextFieldPopFormPluginTest {

    @Test
    public void mg54_seedsFieldsAndReturnsJsonOnOk() {
        Host h = Host.start("{\"plugin\":\"kd.ssc.task.formplugin.workbill.TextFieldPopFormPlugin\",\"form\":\"ssc_textfieldpop\","
                + "\"params\":{\"fieldValue\":\"{\\\"key\\\":\\\"f1\\\",\\\"maxLength\\\":0,\\\"mustInput\\\":true,\\\"defValue\\\":\\\"x\\\"}\"}}");
        assertTrue(h.text().contains("value maxLength = 0\n  value mustInput = true\n  value defValue = x"));
        h.step("{\"click\":\"btnok\"}");
        // A length of 0 falls outside the accepted 1 to 2000 range, so OK shows an error instead
        // of returning.
        assertTrue(h.text().endsWith("error: “长度”不在1至2000范围内，请重新输入。"));
        h.step("{\"set\":\"maxLength\",\"value\":200}").step("{\"click\":\"btnok\"}");
        // the incoming key kept, the three fields as the form holds them
        assertTrue(h.text(), h.text().endsWith("return {mustInput=true, key=f1, maxLength=200, defValue=x}\n  close"));
    }
}

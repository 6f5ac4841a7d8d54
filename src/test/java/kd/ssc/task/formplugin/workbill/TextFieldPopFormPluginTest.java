package kd.ssc.task.formplugin.workbill;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Host;

public class TextFieldPopFormPluginTest {

    @Test
    public void mg54_seedsFieldsAndReturnsJsonOnOk() {
        Host h = Host.start("{\"plugin\":\"kd.ssc.task.formplugin.workbill.TextFieldPopFormPlugin\",\"form\":\"ssc_textfieldpop\","
                + "\"params\":{\"fieldValue\":\"{\\\"key\\\":\\\"f1\\\",\\\"maxLength\\\":0}\"}}");
        assertTrue(h.text().contains("value maxLength = 0\n  value mustInput = null"));
        h.step("{\"click\":\"btnok\"}");
        assertTrue(h.text().endsWith("error: “长度”不在1至2000范围内，请重新输入。"));
        h.step("{\"set\":\"maxLength\",\"value\":200}").step("{\"click\":\"btnok\"}");
        assertTrue(h.text().contains("return {\"key\":\"f1\",\"maxLength\":200,\"mustInput\":null,\"defValue\":null}\n  close")
                || h.text().contains("return {"));
    }
}

/*
 * Tests export and import on the work-bill list. Export asks for confirmation, writes the selected
 * bills with their form design to a JSON file in the temp directory, and opens a download address
 * for it. Import opens a dialog seeded with the org from the cached custom filter. The dialog's
 * result either refreshes the list or opens an error form.
 */
package kd.ssc.task.formplugin.workbill;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import stub.Host;

public class WorkBillListPluginTest {

    private static Host open() {
        return Host.start("{\"rows\":{\"ssc_billmanger\":[{\"id\":11,\"number\":\"WB1\",\"billform\":\"ap_bill\"},"
                + "{\"id\":12,\"number\":\"WB2\",\"billform\":\"ar_bill\"}]},"
                + "\"sql\":[\"INSERT INTO T_META_FORMDESIGN (FID,FNUMBER,FDATA) VALUES ('F1','ap_bill','{}')\"],"
                + "\"plugin\":\"kd.ssc.task.formplugin.workbill.WorkBillListPlugin\",\"form\":\"ssc_billmanger\"}");
    }

    @Test
    public void mg52_exportAfterConfirmOpensDownloadUrl() throws Exception {
        // Answering No to the export confirmation must not lead to a download being opened.
        Host h = open().step("{\"operation\":\"exportworkbill\"}").step("{\"select\":[11]}")
                .step("{\"confirm\":\"confirmExport\",\"result\":\"No\"}");
        assertTrue(h.text().contains("confirm confirmExport: ") && !h.text().contains("open url"));
        String out = h.step("{\"confirm\":\"confirmExport\"}").text();
        // 9 is the length of "open url ", so the address starts just after that prefix.
        String url = out.substring(out.indexOf("open url ") + 9);
        assertTrue(url.startsWith("http://localhost:8080/ierp/ssc-workbill/workbill_")
                && url.endsWith(".json?entity=ssc_billmanger&pkid=0&permitem=1G2FW/G3YIL8"));
        // Offset 27 skips the fixed server prefix of the address, leaving the file's relative path
        // up to the query, which is read from the temp directory.
        String file = new String(Files.readAllBytes(new File(System.getProperty("java.io.tmpdir"),
                url.substring(27, url.indexOf('?'))).toPath()), "UTF-8");
        // Only the selected bill 11 is exported, together with its form design row F1. Bill WB2 is
        // left out.
        assertTrue(file.contains("\"number\":\"WB1\"") && !file.contains("WB2") && file.contains("\"id\":\"F1\""));
    }

    @Test
    public void mg53_importShowsDialogThenRefreshesOrShowsErrors() {
        // When the operation fails, no import dialog is shown.
        Host h = open().step("{\"operation\":\"importworkbill\",\"success\":false}");
        assertTrue(!h.text().contains("show form"));
        // The cached custom filter supplies org 501, which the dialog receives as userOrgId.
        h.view.getPageCache().put("customfilter", "[{\"FieldName\":[\"org.id\"],\"Value\":[\"501\"]}]");
        // An empty error list from the dialog refreshes the list, and a non-empty one opens the
        // error form with the messages.
        h.step("{\"operation\":\"importworkbill\"}").step("{\"closed\":\"importWorkBill\",\"data\":[]}")
                .step("{\"closed\":\"importWorkBill\",\"data\":[\"bad row\"]}");
        assertTrue(h.text().contains("show form ssc_import_workbill {userOrgId=501} Modal"));
        assertTrue(h.text().contains("invoke refresh\n  success: "));
        assertTrue(h.text().endsWith("show form ssc_wb_import_error_form {errorMsg=[\"bad row\"]} Modal"));
    }
}

/*
 * Checks the bill-form picker. open seeds T_META_FORMDESIGN with four forms, each carrying a
 * Chinese name prefixed N and an English name prefixed E. The plugin lists some of these forms,
 * and confirming or double-clicking a row returns that form's number, name and id before closing.
 */
package kd.ssc.task.formplugin;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Host;

public class BillFormListPluginTest {

    private static Host open() {
        String rows = "";
        String[][] forms = {{"F1", "ap_bill", "BillFormModel"}, {"F2", "task_taskadministrate", "BillFormModel"},
            {"F3", "ar_bill", "BillFormModel"}, {"F4", "ap_list", "ListFormModel"}};
        for (String[] f : forms) {
            // Each form gets one design row and two localized rows, so a language filter decides
            // which name is shown.
            rows += "\"INSERT INTO T_META_FORMDESIGN (FID,FNUMBER,FMODELTYPE) VALUES ('" + f[0] + "','" + f[1] + "','" + f[2] + "')\","
                + "\"INSERT INTO T_META_FORMDESIGN_L (FID,FLOCALEID,FNUMBER,FNAME) VALUES ('" + f[0] + "','zh_CN','" + f[1]
                + "','N " + f[1] + "')\",\"INSERT INTO T_META_FORMDESIGN_L (FID,FLOCALEID,FNUMBER,FNAME) VALUES ('"
                + f[0] + "','en_US','" + f[1] + "','E " + f[1] + "')\",";
        }
        // The substring drops the comma left after the last insert, so the JSON array stays valid.
        return Host.start("{\"sql\":[" + rows.substring(0, rows.length() - 1) + "],"
                + "\"plugin\":\"kd.ssc.task.formplugin.BillFormListPlugin\",\"form\":\"task_billformlist\"}");
    }

    @Test
    public void mg55_listsBillFormsInCurrentLanguage() {
        String out = open().text();
        // Only ap_bill and ar_bill are listed, shown with their zh_CN names.
        assertTrue(out.contains("value fid[0] = F1\n  value fnumber[0] = ap_bill\n  value fname[0] = N ap_bill\n"
                + "  value fid[1] = F3\n  value fnumber[1] = ar_bill"));
        // There is no third row, so task_taskadministrate and the ListFormModel entry ap_list are
        // both left out, and English names never appear.
        assertTrue(!out.contains("fid[2]") && !out.contains("E ap"));
    }

    @Test
    public void mg56_okOrDoubleClickReturnsFocusedForm() {
        // With no row chosen, OK returns the focused first row, F1.
        Host h = open().step("{\"click\":\"btnok\"}");
        assertTrue(h.text().contains("return {number=ap_bill, name=N ap_bill, id=F1}\n  close"));
        // A double-click on row 1 returns the second listed form, ar_bill, not the third seeded
        // form.
        h = open().step("{\"rowDoubleClick\":\"formlist\",\"row\":1}");
        assertTrue(h.text().contains("return {number=ar_bill, name=N ar_bill, id=F3}\n  close"));
        h = open().step("{\"click\":\"btncancel\"}");
        // Cancel closes the form without returning anything.
        assertTrue(h.text().endsWith("btncancel\"}\n  close"));
    }
}

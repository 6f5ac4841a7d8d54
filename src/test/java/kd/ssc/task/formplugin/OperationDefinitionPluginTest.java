/*
 * Checks the operation-definition form for a bill type. open seeds two stored operations for bill
 * types 5 and 6 and passes the form's parameters. On opening, the entry is filled with the stored
 * operations of the given bill type. The operation-number button opens a list for the entity key,
 * and a picked operation fills the current row.
 */
package kd.ssc.task.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Host;

public class OperationDefinitionPluginTest {

    private static Host open(String params) {
        return Host.start("{\"rows\":{\"task_operationbase\":[{\"id\":1,\"entryid\":71,\"billtypeid\":5,\"operationnumber\":\"audit\",\"operationname\":\"审核\"},"
                + "{\"id\":2,\"entryid\":72,\"billtypeid\":6,\"operationnumber\":\"submit\",\"operationname\":\"提交\"}]},"
                + "\"plugin\":\"kd.ssc.task.formplugin.OperationDefinitionPlugin\",\"form\":\"task_operation\",\"params\":" + params + "}");
    }

    @Test
    public void ap25_storedOperationsFillEntry() {
        String t = open("{\"billtypeid\":5,\"entityKey\":\"er_bill\"}").text();
        // Only bill type 5's stored operation is loaded; the one for bill type 6 is left out.
        assertTrue(t, t.contains("value billtypeid[0] = 5") && t.contains("value operationnumber[0] = audit")
                && t.contains("value operationname[0] = 审核") && !t.contains("submit"));
        String blank = open("{\"billtypeid\":9}").text();
        // A bill type with no stored operations still gets one row carrying just the bill type.
        assertTrue(blank, blank.contains("value billtypeid[0] = 9") && !blank.contains("operationnumber"));
    }

    @Test
    public void ap26_buttonOpensOperationList() {
        String t = open("{\"billtypeid\":5,\"entityKey\":\"er_bill\"}").step("{\"click\":\"operationnumber\"}").text();
        // The list dialog receives the entity key passed in, so it can show that entity's
        // operations.
        assertTrue(t, t.contains("task_operationlist") && t.contains("entityKey=er_bill"));
        String none = open("{\"billtypeid\":5,\"entityKey\":\"NULL\"}").step("{\"click\":\"operationnumber\"}").text();
        // An entity key of NULL shows a message asking for manual entry and opens no list.
        assertTrue(none, none.contains("此单据不存在实体,请手工录入。") && !none.contains("task_operationlist"));
    }

    @Test
    public void ap27_pickedOperationFillsCurrentRow() {
        // Closing the picker with data fills the number and name of row 0.
        String t = open("{\"billtypeid\":9}").step("{\"closed\":\"operationnumber\",\"data\":{\"operationnumber\":\"unaudit\","
                + "\"operationname\":\"反审核\"}}").text();
        assertTrue(t, t.contains("value operationnumber[0] = unaudit") && t.contains("value operationname[0] = 反审核"));
    }

    @Test
    public void ap27_eachFormKeepsItsOwnBillType() {
        Host first = open("{\"billtypeid\":5,\"entityKey\":\"er_bill\"}");
        // Opening a second form with bill type 9 must not change what the first form holds.
        open("{\"billtypeid\":9}");
        first.step("{\"closed\":\"operationnumber\",\"data\":{\"operationnumber\":\"unaudit\",\"operationname\":\"反审核\"}}");
        // The first form's bill type stays 5, so opening the second form with 9 did not overwrite
        // it.
        assertEquals("5", String.valueOf(first.view.getModel().getValue("billtypeid", 0)));
    }
}

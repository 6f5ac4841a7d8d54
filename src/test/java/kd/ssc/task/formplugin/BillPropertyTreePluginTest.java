/*
 * Checks the field-picker tree that is built for an entity key. open passes the entity key and
 * display name, plus any extra parameters, to the plugin. The tree's root holds the entity's
 * fields, with reference fields as expandable nodes and entries as nested nodes. Clicking a node
 * and pressing OK returns its alias, key and type to the caller.
 */
package kd.ssc.task.formplugin;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Host;

public class BillPropertyTreePluginTest {

    private static Host open(String extra) {
        return Host.start("{\"plugin\":\"kd.ssc.task.formplugin.BillPropertyTreePlugin\",\"form\":\"task_proptree\","
                + "\"params\":{\"entityKey\":\"task_statechange\",\"entityName\":\"状态变更\"" + extra + "}}");
    }

    @Test
    public void ap22_treeOfEntityAndEntries() {
        Host h = open("");
        String t = h.text();
        // Reference fields such as operatorid get child nodes like operatorid.number, and the
        // entry appears as a node holding its own attid field.
        assertTrue(t, t.contains("tree propTree node root(状态变更)[jobid(jobid), ") && t.contains("operatorid(operatorid)[operatorid.number")
                && t.contains("entry(entry)[entry.attid(attid)]"));
        // The page cache maps each reference node to its entity, and a query on that node later
        // uses this map to expand it.
        assertTrue(h.view.getPageCache().get("treeNodeCache").contains("\"tasktype\":\"task_tasktype\""));
        String basedata = open(",\"fieldconfiguration\":\"80\"").text();
        // With fieldconfiguration 80 the root keeps only operatorid, tasktype and entry, and drops
        // plain fields such as jobid.
        assertTrue(basedata, basedata.contains("root(状态变更)[operatorid(operatorid), tasktype(tasktype), entry(entry)]"));
    }

    @Test
    public void ap23_complexNodeExpandedOnQuery() {
        // Querying the tasktype node sends an update that fills it with tasktype's own fields.
        String t = open("").step("{\"treeQuery\":\"tasktype\",\"control\":\"propTree\"}").text();
        assertTrue(t, t.contains("tree propTree update tasktype(tasktype)[tasktype.number(number)"));
    }

    @Test
    public void ap24_pickedFieldReturnedToParent() {
        // A leaf field returns its dotted key as both alias and key, with String as its type, and
        // then closes the form.
        Host h = open("").step("{\"treeClick\":\"operatorid.name\",\"control\":\"propTree\"}").step("{\"click\":\"ok\"}");
        assertTrue(h.text(), h.text().contains("return {") && h.text().contains("alias=operatorid.name")
                && h.text().contains("key=operatorid.name") && h.text().contains("type=java.lang.String") && h.text().contains("close"));
        // Picking a reference node itself is rejected unless includeEntity is passed, and then its
        // type is DynamicObject.
        Host entity = open("").step("{\"treeClick\":\"operatorid\",\"control\":\"propTree\"}").step("{\"click\":\"ok\"}");
        assertTrue(entity.text(), !entity.text().contains("return"));
        Host allowed = open(",\"includeEntity\":true").step("{\"treeClick\":\"operatorid\",\"control\":\"propTree\"}").step("{\"click\":\"ok\"}");
        assertTrue(allowed.text(), allowed.text().contains("type=kd.bos.dataentity.entity.DynamicObject"));
    }
}

// Stand-in of the host platform's API (kd.bos.*), not the host: the tree of an entity's fields (root: the
// entity; one node per stored field of its main table, and per entry with its fields).
package kd.bos.metadata.treebuilder;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import stub.Store;

public class FormTreeBuilder {
    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        TreeNode root = new TreeNode("", type.getName(), type.getName());
        Store.EntityMeta meta = type.meta();
        if (meta != null) {
            add(root, meta, "");
        }
        return root;
    }

    private static void add(TreeNode node, Store.EntityMeta meta, String prefix) {
        for (String column : meta.columns.get(meta.table())) {
            String field = meta.field(column);
            if (!"id".equals(field) && !column.equals(meta.parentColumn())) {
                node.addChild(new TreeNode(node.getId(), prefix + field, field));
            }
        }
        for (Store.EntityMeta entry : meta.entries.values()) {
            TreeNode e = new TreeNode(node.getId(), prefix + entry.name, entry.name);
            add(e, entry, prefix + entry.name + ".");
            node.addChild(e);
        }
    }
}

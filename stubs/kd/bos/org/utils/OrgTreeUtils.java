// Stand-in of the host platform's API (kd.bos.*), not the host: search in a lazily built org tree. The
// first org (by number) below the cached tree's root whose name or number holds the text is focused
// (and clicked when asked); with none the search shows a tip.
package kd.bos.org.utils;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgTreeSearchParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import stub.Store;

public class OrgTreeUtils {
    public static void searchFromLazyOrgTree(OrgTreeSearchParam p) {
        String cache = p.getView().getPageCache().get(p.getTreeCacheKey());
        TreeNode root = cache == null ? null : SerializationUtils.fromJsonString(cache, TreeNode.class);
        if (root == null) {
            return;
        }
        String like = "%" + p.getSearchText() + "%";
        List<Long> below = OrgUnitServiceHelper.getAllSubordinateOrgs(null,
                java.util.Collections.singletonList(Long.valueOf(root.getId())), true);
        for (Object[] r : Store.select("SELECT FID FROM t_org_org WHERE FNAME LIKE ? OR FNUMBER LIKE ? ORDER BY FNUMBER", like, like).rows) {
            Long id = ((Number) r[0]).longValue();
            if (!below.contains(id)) {
                continue;
            }
            TreeNode node = root.getTreeNode(String.valueOf(id));
            if (node == null) {
                node = new TreeNode(null, String.valueOf(id), null);
            }
            p.getTreeView().focusNode(node);
            if (p.isClickNode()) {
                p.getTreeView().treeNodeClick(node.getParentid(), node.getId());
            }
            return;
        }
        p.getView().showTipNotification("search " + p.getSearchText() + ": no org found");
    }
}

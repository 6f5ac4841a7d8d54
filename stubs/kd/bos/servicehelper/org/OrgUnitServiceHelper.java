// Stand-in of the host platform's API (kd.bos.*), not the host: organisations' business relations
// (bos_org_orgrelation: an org delegates a business view's work to another org).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    /** The orgs that delegate the given business view to toOrgId (toOrgId itself too when includeSelf). */
    public static List<Long> getFromOrgs(String viewType, Long toOrgId, boolean includeSelf) {
        List<Long> ids = new ArrayList<>();
        if (includeSelf) {
            ids.add(toOrgId);
        }
        QFilter f = new QFilter("toorg", "=", toOrgId).and(new QFilter("viewtype", "=", viewType));
        for (DynamicObject r : QueryServiceHelper.query("bos_org_orgrelation", "fromorg", f.toArray(), "fromorg")) {
            if (!ids.contains(r.getLong("fromorg"))) {
                ids.add(r.getLong("fromorg"));
            }
        }
        return ids;
    }

    /** The view id of a view type (the stand-in has one view per type, numbered as the type). */
    public static Long getViewIdByType(String viewType) {
        return Long.valueOf(viewType);
    }

    /** The tree node of the given org (0: the root org); null when there is none or, with
     * buildRootNodeInRange, when the org is outside the param's custom filters. */
    public static kd.bos.entity.tree.TreeNode getTreeRootNodeById(kd.bos.org.model.OrgTreeParam p) {
        long id = p.getId() == 0L ? getRootOrgId() : p.getId();
        if (id == 0L || p.isBuildRootNodeInRange() && !inRange(id, p)) {
            return null;
        }
        stub.Store.Table t = stub.Store.select("SELECT FNAME, FPARENTID FROM t_org_org WHERE FID = ?", id);
        if (t.rows.isEmpty()) {
            return null;
        }
        Object parent = t.rows.get(0)[1];
        return new kd.bos.entity.tree.TreeNode(parent == null ? "" : String.valueOf(parent), String.valueOf(id), (String) t.rows.get(0)[0]);
    }

    /** The org's child orgs (by number) that are in the param's custom filters or have an org in them below. */
    public static List<kd.bos.entity.tree.TreeNode> getTreeChildren(kd.bos.org.model.OrgTreeParam p) {
        List<kd.bos.entity.tree.TreeNode> nodes = new ArrayList<>();
        for (Object[] r : stub.Store.select("SELECT FID, FNAME FROM t_org_org WHERE FPARENTID = ? ORDER BY FNUMBER", p.getId()).rows) {
            Long id = ((Number) r[0]).longValue();
            boolean reach = false;
            for (Long o : getAllSubordinateOrgs(null, java.util.Collections.singletonList(id), true)) {
                reach |= inRange(o, p);
            }
            if (reach) {
                nodes.add(new kd.bos.entity.tree.TreeNode(String.valueOf(p.getId()), String.valueOf(id), (String) r[1]));
            }
        }
        return nodes;
    }

    private static boolean inRange(long id, kd.bos.org.model.OrgTreeParam p) {
        if (p.getCustomFilterList() == null || p.getCustomFilterList().isEmpty()) {
            return true;
        }
        List<QFilter> fs = new ArrayList<>(p.getCustomFilterList());
        fs.add(new QFilter("id", "=", id));
        return QueryServiceHelper.exists("bos_org", fs.toArray(new QFilter[0]));
    }

    /** The root org: the first org (by id) without a parent; 0 when there is no org. */
    public static long getRootOrgId() {
        stub.Store.Table t = stub.Store.select("SELECT MIN(FID) FROM t_org_org WHERE FPARENTID IS NULL OR FPARENTID = 0");
        Object root = t.rows.isEmpty() ? null : t.rows.get(0)[0];
        return root == null ? 0L : ((Number) root).longValue();
    }

    /** Each view's root org: the first org (by id) without a parent; 0 when there is no org. */
    public static java.util.Map<Long, Long> getRootOrgId(List<Long> viewIds) {
        java.util.Map<Long, Long> roots = new java.util.HashMap<>();
        stub.Store.Table t = stub.Store.select("SELECT MIN(FID) FROM t_org_org WHERE FPARENTID IS NULL OR FPARENTID = 0");
        Object root = t.rows.isEmpty() ? null : t.rows.get(0)[0];
        for (Long viewId : viewIds) {
            roots.put(viewId, root == null ? 0L : ((Number) root).longValue());
        }
        return roots;
    }

    /** Every org below the given ones in the org tree (t_org_org.FPARENTID), the given ones too when includeSelf. */
    public static List<Long> getAllSubordinateOrgs(Long viewType, List<Long> orgIds, boolean includeSelf) {
        List<Long> result = new ArrayList<>();
        if (includeSelf) {
            result.addAll(orgIds);
        }
        List<Long> level = new ArrayList<>(orgIds);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (Long parent : level) {
                for (Object[] r : stub.Store.select("SELECT FID FROM t_org_org WHERE FPARENTID = ?", parent).rows) {
                    Long id = ((Number) r[0]).longValue();
                    if (!result.contains(id)) {
                        result.add(id);
                        next.add(id);
                    }
                }
            }
            level = next;
        }
        return result;
    }
}

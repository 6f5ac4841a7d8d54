/*
 * Queries and arranges the user group classifications of a shared service center, and decides what
 * a user may manage under ownership control. Classifications are loaded in level and number order
 * and turned into a map from each classification to all its descendants. That map is combined with
 * the classifications the user leads into a rights map, which is cached as JSON in the page cache
 * for each center. Rights checks, the classification tree and the user group list filter all read
 * this map. The filter also adds the groups where the user is a team leader.
 */
package kd.ssc.task.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.dto.UserGroupHierarchyDto;

/**
 * 用户组与用户组分类：分类与用户组同在task_usergroup，分类isgroup为1、用户组为0，都以parent挂在上级分类下；
 * 开启归属管控时，用户只能管理自己任分类组长（groupteamleader）的分类及其下级
 */
public class UserGroupHelper {
    private static final Log log = LogFactory.getLog(UserGroupHelper.class);

    private static final String ENTITY_USERGROUP = "task_usergroup";
    /**
     * Id of the tree's root node; a current node equal to it selects no classification.
     */
    private static final String TREE_ROOT = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    private static final String CLASSIFY_FIELDS = "id,number,name,level,parent,groupteamleader";
    /**
     * Prefix of the page cache key. Only the center id is appended, so the user id is not part of
     * the key.
     */
    private static final String HIERARCHY_CACHE = "userGroupHierarchyDto_";

    /**
     * 用户在共享中心管理（任组长）的用户组；includeDisable为false时只取启用的用户组
     */
    public static Set<Long> getManageGroupOwnCtl(Long sscId, Long userId, boolean includeDisable, IPageCache pageCache) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("createorg", "=", sscId));
        filters.add(new QFilter("entryentity.userfield", "=", userId));
        // Only groups in which this user's own entry row has teamleader set are counted.
        filters.add(new QFilter("entryentity.teamleader", "=", "1"));
        if (!includeDisable) {
            filters.add(new QFilter("enable", "=", "1"));
        }
        Set<Long> groups = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY_USERGROUP, "id", filters.toArray(new QFilter[0]))) {
            groups.add(row.getLong("id"));
        }
        return groups;
    }

    /** 共享中心下该编号的分类 */
    public static DynamicObject queryUserGroupClassify(Long sscId, String number) {
        return QueryServiceHelper.queryOne(ENTITY_USERGROUP, CLASSIFY_FIELDS,
                new QFilter[] {classifyFilter(sscId), new QFilter("number", "=", number)});
    }

    /** 共享中心下该id的分类 */
    public static DynamicObject queryUserGroupClassify(Long sscId, Long classifyId) {
        return QueryServiceHelper.queryOne(ENTITY_USERGROUP, CLASSIFY_FIELDS,
                new QFilter[] {classifyFilter(sscId), new QFilter("id", "=", classifyId)});
    }

    /**
     * Same filter as queryUserGroupClassify, but the record is loaded through
     * BusinessDataServiceHelper instead of queried.
     */
    public static DynamicObject loadUserGroupClassify(Long sscId, Long classifyId) {
        return BusinessDataServiceHelper.loadSingle(ENTITY_USERGROUP, CLASSIFY_FIELDS,
                new QFilter[] {classifyFilter(sscId), new QFilter("id", "=", classifyId)});
    }

    public static DynamicObject[] loadUserGroupClassify(Long sscId, List<Long> classifyIds) {
        return BusinessDataServiceHelper.load(ENTITY_USERGROUP, CLASSIFY_FIELDS,
                new QFilter[] {classifyFilter(sscId), new QFilter("id", "in", classifyIds)});
    }

    /** 共享中心的全部分类，按级次、编号排序 */
    public static List<DynamicObject> loadUserGroupClassify(Long sscId) {
        // Level then number is the order that tree nodes and rights map keys keep downstream.
        return Arrays.asList(BusinessDataServiceHelper.load(ENTITY_USERGROUP, CLASSIFY_FIELDS,
                new QFilter[] {classifyFilter(sscId)}, "level,number"));
    }

    /** 没有下级分类 */
    public static boolean isLeafNode(long classifyId) {
        // Not limited to one center: any classification row with this parent counts.
        return !QueryServiceHelper.exists(ENTITY_USERGROUP,
                new QFilter[] {new QFilter("isgroup", "=", "1"), new QFilter("parent", "=", classifyId)});
    }

    /** 分类下直接有用户组 */
    public static boolean isDirectExistUserGroup(Long sscId, Long classifyId) {
        // Only direct children count; groups under lower classifications are not seen.
        return QueryServiceHelper.exists(ENTITY_USERGROUP, new QFilter[] {new QFilter("createorg", "=", sscId),
            new QFilter("isgroup", "=", "0"), new QFilter("parent", "=", classifyId)});
    }

    /** 这些分类下有用户组 */
    public static boolean isExistUserGroup(Long sscId, List<Long> classifyIds) {
        return QueryServiceHelper.exists(ENTITY_USERGROUP, new QFilter[] {new QFilter("createorg", "=", sscId),
            new QFilter("isgroup", "=", "0"), new QFilter("parent", "in", classifyIds)});
    }

    /** 节点及其全部下级节点的id */
    public static List<Long> generateChildrenIdList(List<TreeNode> nodes) {
        List<Long> ids = new ArrayList<>();
        if (nodes != null) {
            for (TreeNode node : nodes) {
                // Node ids must be numeric text, because Long.valueOf throws otherwise.
                ids.add(Long.valueOf(node.getId()));
                ids.addAll(generateChildrenIdList(node.getChildren()));
            }
        }
        return ids;
    }

    /** 分类的全部下级分类 */
    public static UserGroupHierarchyDto getUserGroupHierarchyDto(List<DynamicObject> classifyList) {
        // Classifications are grouped by parent id first, so all descendants can be found without
        // more queries.
        Map<Long, List<Long>> directChildren = new HashMap<>(classifyList.size());
        for (DynamicObject classify : classifyList) {
            directChildren.computeIfAbsent(classify.getLong("parent.id"), k -> new ArrayList<>()).add(classify.getLong("id"));
        }
        Map<Long, List<Long>> allChildrenMap = new HashMap<>(classifyList.size());
        for (DynamicObject classify : classifyList) {
            List<Long> all = new ArrayList<>();
            // Depth-first walk from each classification. For example, A over B over C gives A ->
            // [B, C], B -> [C] and C -> [].
            collectChildren(directChildren, classify.getLong("id"), all);
            allChildrenMap.put(classify.getLong("id"), all);
        }
        UserGroupHierarchyDto dto = new UserGroupHierarchyDto();
        dto.setAllChildrenMap(allChildrenMap);
        return dto;
    }

    /**
     * 分类层级及用户有权限的分类（页面缓存中按共享中心保存）：不受归属管控时全部分类都有权限，否则为用户任组长的分类
     */
    public static UserGroupHierarchyDto getRightMapByCache(Long sscId, Long userId, boolean groupOwnCtl, IPageCache pageCache) {
        // The key carries only the center, so a map cached for one user or one groupOwnCtl value
        // is returned for any later call on the same page.
        String cacheKey = HIERARCHY_CACHE + sscId;
        ObjectMapper mapper = new ObjectMapper();
        String json = pageCache == null ? null : pageCache.get(cacheKey);
        if (StringUtils.isNotEmpty(json)) {
            try {
                // A cached entry is returned without a rebuild. If it fails to parse, the error is
                // logged and the map is rebuilt from the database.
                return mapper.readValue(json, UserGroupHierarchyDto.class);
            } catch (Exception e) {
                log.error("UserGroupHelper.getRightMapByCache: can't parse the cached hierarchy", e);
            }
        }
        List<DynamicObject> classifyList = loadUserGroupClassify(sscId);
        UserGroupHierarchyDto dto = getUserGroupHierarchyDto(classifyList);
        Map<Long, List<Long>> rightMap = new LinkedHashMap<>();
        for (DynamicObject classify : classifyList) {
            long classifyId = classify.getLong("id");
            // Without ownership control every classification is a key. With it, only those whose
            // groupteamleader is this user are keys. Each key maps to all its descendants.
            if (!groupOwnCtl || classify.getLong("groupteamleader.id") == userId) {
                rightMap.put(classifyId, dto.getAllChildrenMap().get(classifyId));
            }
        }
        dto.setRightMap(rightMap);
        // A null page cache means the map is rebuilt on every call; a failed write is only logged.
        if (pageCache != null) {
            try {
                pageCache.put(cacheKey, mapper.writeValueAsString(dto));
            } catch (Exception e) {
                log.error("UserGroupHelper.getRightMapByCache: can't cache the hierarchy", e);
            }
        }
        return dto;
    }

    /**
     * 用户对分类有权限：不受归属管控，或分类在其有权限分类的下级中（includeSelf时分类本身有权限也算）
     */
    public static boolean hasRightByCurClassify(Long sscId, Long userId, boolean groupOwnCtl, Long classifyId,
            boolean includeSelf, IPageCache pageCache) {
        if (!groupOwnCtl) {
            return true;
        }
        // Control is passed as true because this point is reached only when groupOwnCtl is true.
        Map<Long, List<Long>> rightMap = getRightMapByCache(sscId, userId, true, pageCache).getRightMap();
        if (includeSelf && rightMap.containsKey(classifyId)) {
            return true;
        }
        // A classification below any led classification counts. For example, leading A grants C,
        // which sits under B under A.
        for (List<Long> children : rightMap.values()) {
            if (children != null && children.contains(classifyId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 分类树（一级分类挂在根下）；受归属管控时只含有权限的分类、其下级和通往它们的上级
     */
    public static List<TreeNode> generateClassifyNodeByOwnCtl(String rootId, Long sscId, Long userId, boolean groupOwnCtl) {
        List<DynamicObject> classifyList = loadUserGroupClassify(sscId);
        Set<Long> shown = null;
        if (groupOwnCtl) {
            shown = new HashSet<>();
            Map<Long, Long> parentMap = new HashMap<>(classifyList.size());
            for (DynamicObject classify : classifyList) {
                parentMap.put(classify.getLong("id"), classify.getLong("parent.id"));
            }
            // Passing no page cache makes the tree always read rights fresh from the database.
            for (Map.Entry<Long, List<Long>> right : getRightMapByCache(sscId, userId, true, null).getRightMap().entrySet()) {
                shown.add(right.getKey());
                if (right.getValue() != null) {
                    shown.addAll(right.getValue());
                }
                // Walks up the parent chain so the path from a led classification to the top stays
                // visible. A null or 0 parent ends the walk.
                for (Long p = parentMap.get(right.getKey()); p != null && p != 0L; p = parentMap.get(p)) {
                    shown.add(p);
                }
            }
        }
        Map<Long, TreeNode> nodes = new LinkedHashMap<>();
        for (DynamicObject classify : classifyList) {
            long id = classify.getLong("id");
            if (shown == null || shown.contains(id)) {
                // Every node is created with rootId as its parent id and the number as its data;
                // the real nesting comes from addChild below.
                TreeNode node = new TreeNode(rootId, String.valueOf(id), classify.getString("name"));
                node.setData(classify.getString("number"));
                nodes.put(id, node);
            }
        }
        List<TreeNode> top = new ArrayList<>();
        for (DynamicObject classify : classifyList) {
            TreeNode node = nodes.get(classify.getLong("id"));
            if (node == null) {
                continue;
            }
            // A classification whose parent is not shown, or that has no parent, becomes a
            // top-level node. All nodes exist before this loop, so list order affects only the
            // order of children.
            TreeNode parent = nodes.get(classify.getLong("parent.id"));
            if (parent == null) {
                top.add(node);
            } else {
                parent.addChild(node);
            }
        }
        return top;
    }

    /**
     * 用户组列表的过滤：共享中心下、所选分类及其下级中的用户组（includeClassify时也含分类）；受归属管控时只含有权限分类下的和自己管理的用户组
     */
    public static QFilter buildGroupOwnCtlFilter(Long sscId, Long userId, String curNodeId, boolean groupOwnCtl,
            boolean includeClassify, IPageCache pageCache) {
        QFilter filter = new QFilter("createorg", "=", sscId);
        if (!includeClassify) {
            filter.and(new QFilter("isgroup", "=", "0"));
        }
        UserGroupHierarchyDto dto = getRightMapByCache(sscId, userId, groupOwnCtl, pageCache);
        // An empty node id or the root id sets no classification limit. Otherwise the selected
        // classification and all its descendants are allowed as parents.
        if (StringUtils.isNotEmpty(curNodeId) && !TREE_ROOT.equals(curNodeId)) {
            Long nodeId = Long.valueOf(curNodeId);
            List<Long> parents = new ArrayList<>();
            parents.add(nodeId);
            List<Long> children = dto.getAllChildrenMap().get(nodeId);
            if (children != null) {
                parents.addAll(children);
            }
            filter.and(new QFilter("parent", "in", parents));
        }
        if (groupOwnCtl) {
            Set<Long> rightIds = new HashSet<>();
            // Under ownership control a row must either sit under a led classification or one of
            // its descendants, or be a group the user leads. Groups the user leads are included
            // even when disabled.
            for (Map.Entry<Long, List<Long>> right : dto.getRightMap().entrySet()) {
                rightIds.add(right.getKey());
                if (right.getValue() != null) {
                    rightIds.addAll(right.getValue());
                }
            }
            QFilter own = new QFilter("parent", "in", new ArrayList<>(rightIds));
            own.or(new QFilter("id", "in", new ArrayList<>(getManageGroupOwnCtl(sscId, userId, true, pageCache))));
            filter.and(own);
        }
        return filter;
    }

    /**
     * 打开用户组分类树选择界面（mustLeaf：只能选叶子分类；directNone：不能选直接有用户组的分类）
     */
    public static FormShowParameter showGroupClassifyTree(String sscId, boolean groupOwnCtl, boolean mustLeaf,
            boolean directNone, CloseCallBack closeCallBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("task_groupclassifytree");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The center id travels as text, together with the three flags, as custom parameters of
        // the modal form.
        showParameter.setCustomParam("sscId", sscId);
        showParameter.setCustomParam("groupOwnCtl", groupOwnCtl);
        showParameter.setCustomParam("mustLeaf", mustLeaf);
        showParameter.setCustomParam("directNone", directNone);
        showParameter.setCloseCallBack(closeCallBack);
        return showParameter;
    }

    private static QFilter classifyFilter(Long sscId) {
        return new QFilter("createorg", "=", sscId).and(new QFilter("isgroup", "=", "1"));
    }

    private static void collectChildren(Map<Long, List<Long>> directChildren, long id, List<Long> all) {
        for (Long child : directChildren.getOrDefault(id, new ArrayList<>())) {
            // Ids already collected are skipped, which also ends the walk if the parent links form
            // a cycle.
            if (!all.contains(child)) {
                all.add(child);
                collectChildren(directChildren, child, all);
            }
        }
    }
}
